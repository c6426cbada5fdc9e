/*
 * Holds one discovered SSDP service: the search target, address, server, USN and description URL
 * from the response, plus device fields that start as "UNKNOWN" until filled. The DIAL flag is
 * derived from the search target at construction. getUuid and getFireTvId build ids from the USN,
 * and copyFrom and the copy constructor duplicate the string fields.
 */
package tv.belsario.screen.repackaged;

public class SsdpServiceInstance {

    public static final String TAG = "SSDPServiceInstance";
    public static final String UNKNOWN = "UNKNOWN";

    public String searchTarget;
    public String usn;
    public String xmlUrl;
    public String server;
    public String internalIp;
    public String controlUrl;
    public String friendlyName;
    public String serialNumber;
    public String deviceId;
    public String deviceServiceType;
    public String modelName;
    public String modelNumber;
    public String modelDescription;
    public String manufacturer;
    public String serviceXml;
    public boolean dial;

    public SsdpServiceInstance() {
        // The default instance has a null internalIp, and its "UNKNOWN" search target makes dial
        // false.
        this(UNKNOWN, null, UNKNOWN, UNKNOWN, UNKNOWN);
    }

    public SsdpServiceInstance(String searchTarget, String internalIp, String server, String usn, String url) {
        // searchTarget must be non-null, as it is dereferenced here.
        this.dial = searchTarget.equalsIgnoreCase("urn:dial-multiscreen-org:service:dial:1");
        this.internalIp = internalIp;
        this.searchTarget = searchTarget;
        this.server = server;
        this.usn = usn;
        this.xmlUrl = url;
        this.serviceXml = UNKNOWN;
        this.controlUrl = UNKNOWN;
        this.friendlyName = UNKNOWN;
        this.serialNumber = UNKNOWN;
        this.deviceId = UNKNOWN;
        this.deviceServiceType = UNKNOWN;
        this.modelName = UNKNOWN;
        this.modelNumber = UNKNOWN;
        this.modelDescription = UNKNOWN;
        this.manufacturer = UNKNOWN;
    }

    public SsdpServiceInstance(SsdpServiceInstance other) {
        this.copyFrom(other);
    }

    public String getUuid() {
        String[] uuidSections = usn.split(":");
        // The USN must have at least two colon-separated sections with the second at least 32
        // characters, otherwise "NONE" is returned; this also guarantees the USN is longer than 29
        // characters.
        if (uuidSections.length < 2 || uuidSections[1].length() < 32) {
            return "NONE";
        } else {
            // Keeps the USN from index 29 on; for
            // "uuid:12345678-1234-1234-1234-123456789abc::urn:x" index 29 starts at
            // "123456789abc", giving "uuid:123456789abc::urn:x".
            return "uuid:" + usn.substring(29, usn.length());
        }
    }

    public String getFireTvId() {
        String[] fireTvIdSections = usn.split(":");
        if (fireTvIdSections.length < 2 || fireTvIdSections[1].length() < 32) {
            return "NONE";
        } else {
            // Uses the same guard and the same suffix from index 29 as getUuid, with a "firetv:"
            // prefix.
            return "firetv:" + usn.substring(29, usn.length());
        }
    }

    @Override
    public String toString() {
        return "{\n" + "\tmSearchTarget = '" +  this.searchTarget + "'\n" + "\tmUSN = '" +  this.usn + "'\n" + "\tmXMLURL = '" +  this.xmlUrl + "'\n" + "\tmServer='" + this.server + "'\n" + "\tmInternalIP='" + this.internalIp + "'\n" + "\tmControlURL='" + this.controlUrl + "'\n" + "\tmServiceXML='" + this.serviceXml + "'\n" + "\tmIsDIALService=" + this.dial + "\n" + "\tmDeviceServiceType='" + this.deviceServiceType + "'\n" + "\tmManufacturer='" + this.manufacturer + "'\n" + "\tmModelName='" + this.modelName + "'\n" + "\tmModelNumber='" + this.modelNumber + "'\n" + "\tmModelDescription='" + this.modelDescription + "'\n" + "\tmFriendlyName='" + this.friendlyName + "'\n" + "\tmDeviceID='" + this.deviceId + "'\n" + "\tmSerialNumber='" + this.serialNumber + "'" + "\n}";
    }

    /**
     * Copies every field except dial, so an instance built by the copy constructor has dial false.
     */
    public void copyFrom(SsdpServiceInstance instance) {
        this.internalIp = instance.internalIp;
        this.searchTarget = instance.searchTarget;
        this.server = instance.server;
        this.usn = instance.usn;
        this.xmlUrl = instance.xmlUrl;
        this.serviceXml = instance.serviceXml;
        this.controlUrl = instance.controlUrl;
        this.friendlyName = instance.friendlyName;
        this.serialNumber = instance.serialNumber;
        this.deviceId = instance.deviceId;
        this.deviceServiceType = instance.deviceServiceType;
        this.modelName = instance.modelName;
        this.modelNumber = instance.modelNumber;
        this.modelDescription = instance.modelDescription;
        this.manufacturer = instance.manufacturer;
    }
}
