/*
 * Renders antenna log entries as list rows, one row per entry, and reuses recycled row views
 * through a holder stored in each view's tag. For the entry at a position, getView shows its time
 * as hours:minutes:seconds, its device and antenna names, and its type label tinted with the entry
 * color. The push text is shown only when it is non-empty.
 */
package antenna.log;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.melmelin.MagnumConnect.R;
import com.melmelin.magnumconnect.antenna.AntennaBlock;

import java.util.ArrayList;

public class AntennaLogAdapter extends ArrayAdapter<AntennaLogEntry> {

    private final int layoutRes;
    private final LayoutInflater inflater;
    /**
     * This is the same list object given to the superclass, so getView reads exactly the entries
     * that ArrayAdapter counts.
     */
    private final ArrayList<AntennaLogEntry> items;


    public AntennaLogAdapter(Context context, int resource, ArrayList<AntennaLogEntry> antennaLogEntries) {
        super(context, resource, antennaLogEntries);
        items = antennaLogEntries;
        layoutRes = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position,View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated and its holder stored as the tag. A recycled row already carries a
        // holder, so findViewById runs only once per row view.
        if (convertView == null) {
            convertView = inflater.inflate(layoutRes, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else{
            holder = (ViewHolder) convertView.getTag();
        }

        AntennaLogEntry antennaLogEntry = items.get(position);

        holder.dateView.setText(DateFormat.format("HH:mm:ss", antennaLogEntry.time));
        holder.deviceNameView.setText(antennaLogEntry.deviceName);
        holder.antennaNameView.setText(antennaLogEntry.antennaName);
        // Visibility is set in both branches because a recycled row may have been hidden or shown
        // for an earlier entry. pushText must not be null here, or equals throws.
        if (antennaLogEntry.pushText.equals("")) {
            holder.pushView.setVisibility(View.GONE);
        }else {
            holder.pushView.setVisibility(View.VISIBLE);
            holder.pushView.setText(antennaLogEntry.pushText);
            // Cardio entries get white push text. Other entries use the entry color forced fully
            // opaque, so 0x80CA00AF becomes 0xFFCA00AF.
            holder.pushView.setTextColor(
                    antennaLogEntry.type == AntennaBlock.ThreatType.taCardio ? Color.WHITE
                    : Color.argb(255, Color.red(antennaLogEntry.color), Color.green(antennaLogEntry.color), Color.blue(antennaLogEntry.color))
            );
        }
        holder.typeView.setText(antennaLogEntry.typeLabel);
        holder.typeView.setTextColor(antennaLogEntry.color);

        return convertView;
    }

    private static class ViewHolder {
        final TextView deviceNameView, antennaNameView, dateView, typeView, pushView;

        ViewHolder(View view) {
            deviceNameView = view.findViewById(R.id.tvNameDevice);
            antennaNameView = view.findViewById(R.id.tvNameAnt);
            dateView = view.findViewById(R.id.tvDate);
            typeView = view.findViewById(R.id.tvType);
            pushView = view.findViewById(R.id.tvTextPush);
        }
    }
}
