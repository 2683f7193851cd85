/*
 * Holds one log row: device and antenna names, threat type, push text and creation time. The
 * constructor derives a display label and an ARGB color from these.
 */
package antenna.log;

import com.melmelin.magnumconnect.antenna.AntennaBlock;

import java.util.Date;

public class AntennaLogEntry {
    public String deviceName, antennaName;
    public AntennaBlock.ThreatType type;
    public String typeLabel;
    public String pushText;
    public int color;
    public Date time;

    public AntennaLogEntry(String device, String antenna, AntennaBlock.ThreatType threatType, String text, boolean xBlock, int xBlockColor) {
        deviceName = device;
        antennaName = antenna;
        type = threatType;
        pushText = text;
        time = new java.util.Date();

        // With xBlock set, the label is empty and the caller's color is used. Otherwise the label
        // and color come from the threat type; for example, taJammer gives 0xFF00A6FF. A type not
        // listed in the switch leaves typeLabel null and color 0.
        if (xBlock) {
            typeLabel = "";
            color = xBlockColor;
        } else {
            switch (threatType) {
                case taCardio: typeLabel = "Кардио"; color = 0xFFF30A0A; break;
                case taForced: typeLabel = "Принудительная"; color = 0xFFF30A0A; break;
                case taPKS: typeLabel = "ПКС"; color = 0xFFF30A0A; break;
                case taJammer: typeLabel = "Антиджаммер"; color = 0xFF00A6FF; break;
                case taMagnet: typeLabel = "Магнит"; color = 0xFF58DD1F; break;
                case taMetal: typeLabel = "Металл"; color = 0xFFCA00AF; break;
            }
        }
    }
}
