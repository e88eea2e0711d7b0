package com.hp.jcore.util;

import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Vector;

//-----------------------------------------------------------------------------
/**
 *  Parses command arguments according to option specification strings.
 */
public class CLIOptionParser {

  //---------------------------------------------------------------------------
  // Constructors
  //

  private Hashtable optionVariants, optionValues, optionsPresent;
  private String[] remainingArgs, args, optionSpecs;
  private String command, usage;
  private int illegalOptionIndex = -1;
  private boolean allowOnlyPrescribedOptions = false;
  private boolean ignoreMissingLastValue = false;
  private Locale locale = Locale.getDefault();

  /**
   * Parsing using default Locale and assuming no expected stray options.
   *
   * @param argv String array of command arguments
   */
  public CLIOptionParser( String[] argv ) {
    this( argv, new String[0], null, false );
  }

  /**
   * Parsing using default Locale.
   *
   * @param argv String array of command arguments
   * @param optionSpecs String array of option specification strings
   * @param usage Usage message - used in case of option parsing error
   * @param allowOtherOptions Whether to permit options that weren't specified
   */
  public CLIOptionParser( String[] argv, String[] optionSpecs,
			String usage, boolean allowOtherOptions ) {
    this( argv, optionSpecs, null, usage, Locale.getDefault(), allowOtherOptions );
  }

  /**
   * @param argv String array of command arguments
   * @param optionSpecs String array of option specification strings
   * @param command Command name - used in case of option parsing error
   * @param usage Resource bundle string specifying usage instructions
   * @param locale Locale allowing localization of error messages
   * @param allowOtherOptions Whether to permit options that weren't specified
   */
  public CLIOptionParser( String[] argv, String[] optionSpecs,
      String command, String usage,
      Locale locale, boolean allowOtherOptions )
  {
    this(argv, optionSpecs, command, usage, locale, allowOtherOptions, true);
  }

  /**
   * @param argv String array of command arguments
   * @param optionSpecs String array of option specification strings
   * @param command Command name - used in case of option parsing error
   * @param usage Resource bundle string specifying usage instructions
   * @param locale Locale allowing localization of error messages
   * @param allowOtherOptions Whether to permit options that weren't specified
   * @param requireLastValue Whether to trap missing-last-value case
   */
  public CLIOptionParser( String[] argv, String[] optionSpecs,
      String command, String usage,
      Locale locale, boolean allowOtherOptions,
      boolean requireLastValue )
  {
    setAllowOtherOptions( allowOtherOptions );
    setCommandMessage( command );
    setIgnoreMissingLastValue( ! requireLastValue );
    setLocale( locale );
    setUsageMessage( usage );
    this.optionSpecs = optionSpecs;
    parse( argv );
  }

  //---------------------------------------------------------------------------
  // Public Methods
  //

  /**
   * Should options be allowed which weren't specified by the caller?
   */
  public void setAllowOtherOptions( boolean b ) {
    allowOnlyPrescribedOptions = ! b;
  }

  public boolean allowsOtherOptions() { return ! allowOnlyPrescribedOptions; }

  public boolean ignoreMissingLastValue() { return ignoreMissingLastValue; }

  public void setIgnoreMissingLastValue( boolean b ) {
    ignoreMissingLastValue = b;
  }

  // The command to be specified in the error message printed in the case
  // of an invalid option.
  public void setCommandMessage( String cmd ) {
    command = cmd;
  }

  public String getCommandMessage() {
    return command;
  }

  // The usage to be specified in the error message printed in the case
  // of an invalid option.
  public void setUsageMessage( String usage ) {
    this.usage = usage;
  }

  public String getUsageMessage() {
    return usage;
  }

  /**
   * @return Whether the command arguments are valid.
   */
  public boolean parse( String[] argv ) {
    args = argv;
    return parse();
  }

  /**
   * @return The command arguments.
   */
  public String[] getArgs() {
    return args;
  }

  // Sets locale to be used in locating resource bundle for error messages
  public void setLocale( Locale locale ) {
    this.locale = locale;
  }

  // Gets locale to be used in locating resource bundle for error messages
  public Locale getLocale() {
    return locale;
  }

  /**
   * @return Canonical option (ignoring optional chars)
   */
  public String getCanonicOption( String openVariant ) {
    return (String)optionVariants.get( openVariant );
  }

  /**
   * @return Value of using full canon name of option
   */
  public String getOptionValue( String canonName ) {
    canonName = getCanonicOption( canonName );
    return canonName != null ? (String)optionValues.get( canonName ) : null;
  }

  /**
   * @return Boolean of using full canon name of option
   */
  public boolean isOptionPresent( String canonName ) {
    // Examine the 'present' option map
    canonName = getCanonicOption( canonName );
    return canonName != null ? ((Boolean)optionsPresent.get(canonName)).booleanValue() : false;
  }

  /**
   * Returns true if the option called by variant or canon 'canonName'
   * currently has a value registered, i.e. it was specified to take a value.
   *
   * @param canonName Canonical option name (ignoring optional chars)
   */
  public boolean isExpectingValue( String canonName ) {
    canonName = getCanonicOption( canonName );
    return canonName != null ? optionValues.get( canonName ) != null : false;
  }

  /**
   * @return Remaining command arguments (excluding the options and any
   *         option parameters).
   */
  public String[] getRemainingArgs() {
    return remainingArgs;
  }

  /**
   * @return Whether the command arguments are valid according to the
   *         permissiveness currently in effect on the parser.
   */
  public boolean isUsageValid() {
    return illegalOptionIndex == -1;
  }

  /**
   * Trivial form of error reporting on illegal option to be improved.
   *
   * @return Index in command arguments of first illegal command option,
   *         else -1 if all command options were legal.
   */
  public int getFirstIllegalArgIndex() {
    return illegalOptionIndex;
  }

  protected boolean parse() {

    // Mapping variants to canon option names
    optionVariants = new Hashtable();
    // storing values corresponding to canon option names
    optionValues = new Hashtable();
    // storing boolean whether valuable options present in command arguments
    optionsPresent = new Hashtable();
    // nothing illegal found in this parse yet
    illegalOptionIndex = -1;

    /* Setup Hashtables for parsing */
    String canonName = "", defOptValue = "";
    // iterate (indexed) through list of strings-parameters
    for ( int i = 0; i < optionSpecs.length; i++ )
    {
      // Get canon name, and register all variants of option with parser's table
      canonName = registerOptionVariants( getOption( optionSpecs[i] ) );
      // put any default value
      defOptValue = getDefaultValue( optionSpecs[i] );
      if ( defOptValue != null )
        optionValues.put( canonName, defOptValue );
      // default-initialize entry in options-specified hashtable to reflect
      // that the presence of the mandatory options is not yet verified to be
      // present
      optionsPresent.put( canonName, new Boolean( false ) );
    }

    /* Parse elements in argument list */
    Vector remainingArgs = new Vector();
    for ( int i = 0, numArgs = args.length; i < numArgs; i++ ) {
      // Pick out un- or fully spelled-out option from command argument list
      String option = getCanonicOption(args[i]);
      // If current arg is a valid option, establish present options
      // & find its possible user-specified canon option value
      // 'option' is a variant of some option
      if ( option != null ) {
	// the switch is specified
	boolean switchIsPresent = true;
        // If a parameter is expected as 'option' value next
        if ( isExpectingValue( option ) ) {
          // Go to next command argument and store option param
          if ( ++i < numArgs )
            optionValues.put( option, args[i] );
          else if ( ignoreMissingLastValue() )
            // Ok to ignore last missing value and
            // don't count switch as present
	    switchIsPresent = false;
          else {
	    // For example can happen if last argument was -o but -o 'out.txt' expected
            setCommandMessage( args[i-1] );
            reportUsageError();
          }
        }
	// remember the switch's current state
        optionsPresent.put( option, new Boolean( switchIsPresent ) );
      } // If command arg begins with "-" sign, but doesn't correspond to
        // one of the specified options, then:
      else if ( allowOnlyPrescribedOptions && args[i].startsWith( "-" ) ) {
        // Set error message if the resource bundle for it is available
        if ( usage != null ) {
          setCommandMessage( args[i] );
          reportUsageError();
        } else if ( illegalOptionIndex < 0 ) // otherwise simply report the first illegal option & continue parsing
          illegalOptionIndex = i;  // error to be checked by caller
      } else {
        remainingArgs.addElement( args[i] );
      }
    }

    // Populate array of non-value-related command line arguments
    this.remainingArgs = new String[ remainingArgs.size() ];
    for ( int i = 0; i < remainingArgs.size(); i++ ) {
      this.remainingArgs[i] = (String)remainingArgs.elementAt(i);
    }

    return isUsageValid();
  } // end parse()

  /**
   * Registers all variants of an option. A '*' marks the start of the
   * optional characters, e.g. spec "p*ort" registers the variants
   * "p", "po", "por" and "port", all mapped to the canonical "port".
   */
  private String registerOptionVariants( String canonOption ) {
    String variant = "", canonVariant = "";
    int firstCharOfOptionalPortion = canonOption.indexOf( '*' );
    // if the option has 'optional' characters (marked by '*')
    if ( firstCharOfOptionalPortion > 0 ) {
      // remove the optional part of spec. string
      canonVariant = canonOption.substring( 0, firstCharOfOptionalPortion )
        + canonOption.substring( firstCharOfOptionalPortion+1 );
      // go through the 'optional' chars and register all option variants
      for ( int i = 1+firstCharOfOptionalPortion; i <= canonOption.length(); i++ ) {
        variant = canonOption.substring( 0, firstCharOfOptionalPortion )
                + canonOption.substring( 1+firstCharOfOptionalPortion, i );
        optionVariants.put( variant, canonVariant );
      }
      return canonVariant;
    } else
      optionVariants.put( canonOption, canonOption );
    return canonOption;
  }

  /**
   * Returns the option part of a spec. string, i.e. everything before
   * the first ':' (the default value follows the ':').
   */
  private static String getOption( String option ) {
    int indexOfColon = option.indexOf( ':' );
    if ( indexOfColon > 0 )
      option = option.substring( 0, indexOfColon );
    return option;
  }

  private static String getDefaultValue( String fullOption )
  {
    int defaultCharPosition = fullOption.indexOf( ':' );
    if ( defaultCharPosition > 0 ) {
      if ( defaultCharPosition < fullOption.length() )
        return fullOption.substring( defaultCharPosition + 1 );
      return "";
    }
    return null;
  }


  private void reportUsageError() {
    final int USAGE_ERROR = 2;

    String BAD_USAGE =
      "com.hp.jcore.util.resource.CLIOptionParser";
    String BAD_USAGE_MSG = "bad_usage";

    ResourceBundle resourceBundle = ResourceBundle.getBundle( BAD_USAGE, getLocale() );
    String message = MessageFormat.format( resourceBundle.getString(BAD_USAGE_MSG), getCommandMessage(), getUsageMessage() );

    System.err.println( "\n" + message );
    System.exit( USAGE_ERROR );
  }
}
