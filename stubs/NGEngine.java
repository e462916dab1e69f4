// Stand-in for the presentation's 3D engine, which is not part of this project: it draws the
// textures side by side, marks mouse presses and drags, and shows keys and the page's calls
// in the status line.
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.util.Vector;

import javax.imageio.ImageIO;

public class NGEngine implements NGInterface {
    private WFPlayer player;
    private int[] pixels;
    private int width;
    private int height;

    public void start(Vector textures, int width, int height, URL base, WFPlayer player, boolean asyncCalls) {
        this.player = player;
        this.width = width;
        this.height = height;
        BufferedImage scene = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics g = scene.getGraphics();
        ImageIO.setUseCache(false);
        int n = textures.size();
        for (int i = 0; i < n; i++) {
            BufferedImage img = null;
            try {
                img = ImageIO.read(new ByteArrayInputStream((byte[]) textures.elementAt(i)));
            } catch (Exception e) {
            }
            if (img == null) {
                System.out.println("Texture " + i + " is not an image, skipped");
            } else {
                g.drawImage(img, i * width / n, 0, (i + 1) * width / n - i * width / n, height, null);
            }
        }
        pixels = scene.getRGB(0, 0, width, height, null, 0, width);
        player.setP(100);
        player.setScene(new int[][]{pixels}, width, height);
        Vector rects = new Vector();
        rects.addElement(new Rectangle(width, height));
        player.updateScene(rects);
    }

    public void stop() {
        // the stand-in runs no thread of its own
    }

    public void send(String event, String param) {
        player.showTxt(event + " " + param);
    }

    public void he(Event event) {
        if (event.id == Event.MOUSE_DOWN || event.id == Event.MOUSE_DRAG) {
            Rectangle mark = new Rectangle(event.x - 2, event.y - 2, 5, 5).intersection(new Rectangle(width, height));
            synchronized (this) {
                for (int y = mark.y; y < mark.y + mark.height; y++) {
                    for (int x = mark.x; x < mark.x + mark.width; x++) {
                        pixels[y * width + x] = 0xff0000;
                    }
                }
            }
            Vector rects = new Vector();
            rects.addElement(mark);
            player.updateScene(rects);
        } else if (event.id == Event.KEY_PRESS) {
            player.showTxt("Key " + (char) event.key);
        }
    }
}
