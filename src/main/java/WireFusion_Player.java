import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.javascript.JSObject;

public class WireFusion_Player extends Applet implements WFPlayer, Runnable, ActionListener {
    private NGInterface engine;
    private Thread loader;
    private int progress;
    private Image backImage;
    private Image frontImage;
    private Image buffer;
    private int width;
    private int height;
    private URL baseUrl;
    private PopupMenu popup;
    private MemoryImageSource imageSource;
    private Image sceneImage;
    private Image overlay;
    private boolean sceneReady;
    private static Hashtable cache = new Hashtable();

    public final void update(Graphics g) {
        paint(g);
    }

    public PopupMenu getPopup() {
        return popup;
    }

    public Image getImage(URL url) {
        return super.getImage(url);
    }

    public void showDocument(URL url, String s) {
        this.getAppletContext().showDocument(url, s);
    }

    public String getParameter(String name) {
        return super.getParameter(name);
    }

    public Container getCmp() {
        return this;
    }

    public void setP(int v) {
        if (v != progress) {
            progress = v;
            String s = getParameter(decodeText("B?4\u00019W>("));
            try {
                if (s != null) {
                    JSObject.getWindow(this).call(s, new String[]{v + ""});
                }
            } catch (Exception err) {
            }
            repaint();
        }
    }

    public void init() {
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        popup = new PopupMenu();
        MenuItem mi = new MenuItem(decodeText("s/4\u0013?\u001ccu"));
        mi.addActionListener(this);
        popup.add(mi);
        this.add(popup);
        try {
            String s = getParameter(decodeText("P,(\u0003"));
            if (s.endsWith(decodeText("\u001c':\u0014"))) {
                baseUrl = new URL(decodeText("X,)\\") + getCodeBase() + s + decodeText("\u0013b"));
            } else {
                baseUrl = new URL(getCodeBase(), getParameter(decodeText("P,(\u0003")));
            }
        } catch (Exception e) {
            System.out.println(decodeText("{#-\u0007'[){\u0004*A("));
        }
        width = Integer.parseInt(getParameter(decodeText("E$?\u0012#")));
        height = Integer.parseInt(getParameter(decodeText("Z(2\u0001#F")));
        buffer = createImage(width, height);
        try {
            String back = getParameter(decodeText("P,8\r"));
            String front = getParameter(decodeText("T?4\u0008?"));
            if (back == null) {
                back = decodeText("P,8\reU$=");
            }
            if (front == null) {
                front = decodeText("T?4\u0008?\u001c*2\u0000");
            }
            backImage = getImage(back);
            frontImage = getImage(front);
            MediaTracker tracker = new MediaTracker(this);
            tracker.addImage(backImage, 0);
            tracker.addImage(frontImage, 1);
            tracker.waitForAll();
        } catch (Exception ignore) {
        }
    }

    public Image getImage(String name) {
        try {
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream(name));
            byte[] data = new byte[dis.available()];
            dis.readFully(data);
            dis.close();
            return Toolkit.getDefaultToolkit().createImage(data);
        } catch (Exception e) {
            return super.getImage(baseUrl, name);
        }
    }

    public void run() {
        loader.setPriority(4);
        Vector games = new Vector();
        try {
            String gameFn = getParameter(decodeText("T$7\u00038"));
            if (gameFn == null) gameFn = decodeText("A.>\u0008.\u001c):\u0012");
            Hashtable gameUrls = new Hashtable();
            StringTokenizer st = new StringTokenizer(gameFn, ",");
            while (st.hasMoreElements()) {
                String fn = st.nextToken().trim();
                String key = baseUrl.toExternalForm() + fn;
                byte[] data = (byte[]) cache.get(key);
                if (data == null) {
                    gameUrls.put(key, new URL(baseUrl, fn));
                } else {
                    games.addElement(data);
                }
            }
            int cnt = -1;
            int n = gameUrls.size();
            Enumeration en = gameUrls.keys();
            while (en.hasMoreElements()) {
                cnt++;
                String key = (String) en.nextElement();
                URL url = (URL) gameUrls.get(key);
                URLConnection cn = url.openConnection();
                cn.setDefaultUseCaches(false);
                cn.setUseCaches(false);
                int length = cn.getContentLength();
                int total = 0;
                InputStream in = cn.getInputStream();
                byte[] chunk = new byte[2048];
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int len;
                while ((len = in.read(chunk, 0, chunk.length)) != -1) {
                    if (loader == null) {
                        in.close();
                        return;
                    }
                    out.write(chunk, 0, len);
                    total += len;
                    int percent = cnt * 75 / n + (length > 0 ? total * 75 / (length * n) : 0);
                    setP(percent);
                    repaint();
                }
                in.close();
                byte[] data = out.toByteArray();
                games.addElement(data);
                int cacheLimit = 2 * 1024 * 1024;
                try {
                    cacheLimit = (int) (1024D * Integer.parseInt(getParameter(decodeText("Q,8\u000e."))));
                } catch (Exception ignore) {
                }
                if (data.length <= cacheLimit) {
                    // evict cached entries once the running total leaves no room for the new one
                    int cachedTotal = 0;
                    Enumeration cacheKeys = cache.keys();
                    while (cacheKeys.hasMoreElements()) {
                        String el = (String) cacheKeys.nextElement();
                        cachedTotal += ((byte[]) cache.get(el)).length;
                        if (cachedTotal > cacheLimit - data.length) cache.remove(el);
                    }
                    cache.put(key, data);
                }
            }
        } catch (Exception err) {
            if (!(err instanceof FileNotFoundException) || super.getCodeBase().getHost() != null && !super.getCodeBase().getHost().equals("")) {
                err.printStackTrace();
            }
        }
        loader.setPriority(3);
        try {
            engine = (NGInterface) Class.forName(decodeText("|\n\u001e\u0008,[#>")).newInstance();
            if (loader == null) stop();
            engine.start(games, getSize().width, getSize().height, baseUrl, this, true);
            if (loader == null) stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        loader = null;
    }

    private void drawPartial(Graphics g, Image img, int ratio) {
        int w = img.getWidth(this);
        int h = img.getHeight(this);
        int x = (width - w) / 2;
        int y = (height - h) / 2;
        g.clipRect(0, 0, x + (w * ratio) / 100, y + h);
        g.drawImage(img, x, y, null);
    }

    public void showTxt(String txt) {
        showStatus(txt);
    }

    public void show(Image img) {
        overlay = img;
        repaint();
    }

    public void setScene(int[][] pix, int w, int h) {
        imageSource = new MemoryImageSource(w, h, new DirectColorModel(24, 0xff0000, 0x00ff00, 0x0000ff), pix[0], 0, w);
        imageSource.setAnimated(true);
        imageSource.setFullBufferUpdates(false);
        sceneReady = true;
        sceneImage = createImage(imageSource);
    }

    public void updateScene(Vector rects) {
        int cnt = rects.size();
        for (int i = 0; i < cnt; i++) {
            Rectangle r = (Rectangle) rects.elementAt(i);
            imageSource.newPixels(r.x, r.y, r.width, r.height);
            repaint(r.x, r.y, r.width, r.height);
        }
        if (sceneReady) {
            overlay = buffer = null;
            frontImage = backImage = null;
            sceneReady = false;
            repaint();
        }
    }

    public final void paint(Graphics g) {
        if (g == null) return;
        if (overlay != null) {
            drawPartial(g, overlay, 100);
        } else if (buffer != null) {
            boolean loaded = (backImage != null && frontImage != null);
            Graphics bg = buffer.getGraphics();
            Color bgColor = Color.white;
            String bgColorStr = getParameter(decodeText("P*8\u0009']?"));
            if (bgColorStr != null) bgColor = new Color(Integer.parseInt(bgColorStr, 16));
            bg.setColor(bgColor);
            bg.fillRect(0, 0, width, height);
            if (loaded) {
                drawPartial(bg, backImage, 100);
            }
            if (buffer != null) {
                if (loaded) {
                    bg.setClip(0, 0, width, height);
                    drawPartial(bg, frontImage, progress);
                }
                g.drawImage(buffer, 0, 0, null);
            }
            bg.dispose();
        } else {
            Object lock = engine;
            synchronized (lock != null ? lock : this) {
                g.drawImage(sceneImage, 0, 0, null);
            }
        }
    }

    public void stop() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        loader = null;
        progress = 100;
    }

    public void start() {
        loader = new Thread(this);
        loader.start();
    }

    public void actionPerformed(ActionEvent event) {
        try {
            this.getAppletContext().showDocument(new URL(decodeText("Z9/\u00168\u0008bt\u00033S +\n.\u001c.4\u000bd")), decodeText("m/7\u0007%Y"));
        } catch (Exception e) {
        }
    }

    public void processKeyEvent(KeyEvent evt) {
        Event e = new Event(evt, 0, evt.getID(), 0, 0, evt.getKeyChar(), evt.getModifiers() & (Event.META_MASK | Event.ALT_MASK | Event.CTRL_MASK | Event.SHIFT_MASK));
        if (engine != null) engine.he(e);
        super.processKeyEvent(evt);
    }

    private boolean popupDisabled;

    private void onTrigger() {
        popupDisabled = true;
        popup.setEnabled(false);
    }

    public void processMouseEvent(MouseEvent evt) {
        if (!popupDisabled && evt.getID() == MouseEvent.MOUSE_PRESSED && (evt.getModifiers() & MouseEvent.BUTTON3_MASK) != 0
                && System.getProperty(decodeText("]>u\u0008*_(")).startsWith(decodeText("\u007f,8"))
                && (System.getProperty(decodeText("X,-\u0007eD()\u0015\"]#")).startsWith(decodeText("\u0003cj")) ||
                System.getProperty(decodeText("X,-\u0007eD()\u0015\"]#")).startsWith(decodeText("\u0003ci")))) {
            onTrigger();
        }
        if (evt.isPopupTrigger() && getParameter(decodeText("\\\"6\u0003%G")) == null && popup.isEnabled()) {
            popup.show(this, evt.getX(), evt.getY());
        }
        if (engine != null && (
                evt.getID() == MouseEvent.MOUSE_ENTERED ||
                        evt.getID() == MouseEvent.MOUSE_EXITED ||
                        ((evt.getID() == MouseEvent.MOUSE_PRESSED || evt.getID() == MouseEvent.MOUSE_RELEASED) &&
                                (evt.getModifiers() & MouseEvent.BUTTON1_MASK) != 0)
        )) {
            Event e = new Event(null, 0, evt.getID(), evt.getX(), evt.getY(), 0, evt.getModifiers() & (Event.META_MASK | Event.ALT_MASK | Event.CTRL_MASK | Event.SHIFT_MASK));
            engine.he(e);
        }
        super.processMouseEvent(evt);
    }

    public void processMouseMotionEvent(MouseEvent evt) {
        if (engine != null && (
                evt.getID() == MouseEvent.MOUSE_MOVED ||
                        evt.getID() == MouseEvent.MOUSE_DRAGGED
        )) {
            Event e = new Event(null, 0, evt.getID(), evt.getX(), evt.getY(), 0, evt.getModifiers() & (Event.META_MASK | Event.ALT_MASK | Event.CTRL_MASK | Event.SHIFT_MASK));
            engine.he(e);
        }
        super.processMouseMotionEvent(evt);
    }

    public void send(String event, String param) {
        if (engine != null) engine.send(event, param);
    }

    // XOR-decodes an obfuscated string literal with a repeating 5-value key
    private static String decodeText(String text) {
        char[] result = text.toCharArray();
        int n = result.length;
        for (int i = 0; i < n; i++) {
            int mask = 0;
            switch (i % 5) {
                case 0:
                    mask = 50;
                    break;
                case 1:
                    mask = 77;
                    break;
                case 2:
                    mask = 91;
                    break;
                case 3:
                    mask = 102;
                    break;
                case 4:
                    mask = 75;
                    break;
            }
            result[i] = (char) (result[i] ^ mask);
        }
        return new String(result);
    }
}
