/*
 * Reads a UPnP device description with a pull parser, copies the text of the elements it knows
 * into the given service instance, and then stores the whole XML on it. Only text directly inside
 * the most recent start tag counts: text that follows a closing tag is ignored until the next
 * start tag.
 */
package tv.belsario.screen.repackaged;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

import tv.belsario.utils.Async.XmlModel;

/** Fills a service instance from its UPnP device description. */
public class ServiceXml implements XmlModel {

    private final SsdpServiceInstance instance;

    public ServiceXml(SsdpServiceInstance instance) {
        this.instance = instance;
    }

    @Override
    public void parse(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        String tag = null;
        // tag holds the element whose text may be read, and END_TAG clears it, so whitespace or
        // text between sibling elements is never assigned.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG) {
                tag = parser.getName();
            } else if (event == XmlPullParser.END_TAG) {
                tag = null;
            } else if (event == XmlPullParser.TEXT && tag != null && !parser.getText().trim().isEmpty()) {
                set(tag, parser.getText().trim());
            }
        }
        // Set only after a full parse, so a parse exception leaves serviceXml unset while the
        // fields already copied stay set.
        instance.serviceXml = xml;
    }

    private void set(String tag, String value) {
        // Repeated elements, such as the friendlyName of a nested device, overwrite earlier ones,
        // so the last one in document order wins.
        switch (tag) {
            case "friendlyName": instance.friendlyName = value; break;
            case "manufacturer": instance.manufacturer = value; break;
            case "modelName": instance.modelName = value; break;
            case "modelNumber": instance.modelNumber = value; break;
            case "modelDescription": instance.modelDescription = value; break;
            case "serialNumber": instance.serialNumber = value; break;
            case "UDN": instance.deviceId = value; break;
            case "deviceType": instance.deviceServiceType = value; break;
            default: break;
        }
    }
}
