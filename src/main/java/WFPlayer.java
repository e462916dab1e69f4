/*
 * Callbacks an engine makes on its host: reading parameters and images, reporting progress and
 * status text, opening documents, and handing over a pixel scene and its changed rectangles for
 * display.
 */
import java.awt.Container;
import java.awt.Image;
import java.awt.PopupMenu;
import java.net.URL;
import java.util.Vector;

public interface WFPlayer {
    URL getDocumentBase();

    String getParameter(String key);

    Container getCmp();

    Image createImage(int width, int height);

    Image getImage(URL url);

    void showDocument(URL url, String target);

    void setP(int percent);

    void showTxt(String text);

    void showStatus(String text);

    void show(Image image);

    void setScene(int[][] pixels, int width, int height);

    void updateScene(Vector rects);

    PopupMenu getPopup();
}
