/*
 * Contract for an engine that a host starts with data and a WFPlayer, stops, and feeds events.
 */
import java.awt.Event;
import java.net.URL;
import java.util.Vector;

public interface NGInterface {
    void start(Vector textures, int width, int height, URL base, WFPlayer player, boolean asyncCalls);

    void stop();

    void send(String event, String param);

    void he(Event event);
}
