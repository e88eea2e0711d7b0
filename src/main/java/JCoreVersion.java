import java.util.ResourceBundle;

public class JCoreVersion
{
	public static void main(String args[]) {
		// A missing bundle or key throws MissingResourceException before anything is printed.
		ResourceBundle rb = ResourceBundle.getBundle("com.hp.jcore.ResBundle");
		String version = rb.getString("JCORE_VERSION");
		String build = rb.getString("JCORE_BUILD");
		String buildDate = rb.getString("JCORE_BUILD_DATE");
		System.out.println("UN-OFFICIAL JCore based on source code " + version + "." + build + " : " + buildDate);
		System.out.println("(c)Copyright 1999-2001 Acme Corp. All Rights Reserved.");
		System.exit(0);
	}
}
