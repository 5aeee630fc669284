import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the outside "more games" ad service (its catalogue page). It shows the prompt text
 * on a plain page, which the player leaves with the select or back key.
 */
final class Loader {

    /** The service is available, so the main menu shows the "more games" row. */
    static boolean musicEnabled = true;

    private static String prompt = "";

    static void load(MIDlet midlet) {
    }

    static void setPrompt(String text) {
        prompt = text;
    }

    /** Takes the key's action code (25 select, 26 back, 0 none); true when the player leaves the page. */
    static boolean isAllowed(int action) {
        return action == 25 || action == 26;
    }

    static void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(0xFFFFFF);
        g.drawString(prompt, 88, 100, Graphics.HCENTER | Graphics.TOP);
    }
}
