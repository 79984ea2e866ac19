/*
 * Binds HistoryItem rows into a list of voice messages, showing the indicative, a formatted start
 * time and a state icon. Rows are recycled through a VoiceViewHolder kept as the view tag. The
 * holder's position is updated on every bind, so the two click listeners, created once per
 * inflated row, act on the item currently shown. Play passes the record name to MainActivity, and
 * Use marks and selects an indicative there, so the context must be a MainActivity.
 */
package com.velrevo.taxi.driver.timisoara;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class VoiceHistoryAdapter extends ArrayAdapter<HistoryItem> {
    /**
     * Created once per adapter and reused for every row; it formats in the default time zone with
     * a 24-hour clock.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    private final Context context;
    /**
     * The same list object given to the ArrayAdapter constructor; listeners read it at click time,
     * so they see its current contents.
     */
    private final ArrayList<HistoryItem> items;

    public class VoiceViewHolder {
        TextView dateView;
        TextView nameView;
        ImageButton playButton;
        /**
         * Rewritten on each bind; listeners read it when clicked instead of capturing a position,
         * so a recycled row acts on its new item.
         */
        int position;
        ImageButton useButton;
    }

    public VoiceHistoryAdapter(Context context, ArrayList<HistoryItem> values) {
        super(context, R.layout.vocehist_listview_item_row, values);
        this.context = context;
        this.items = values;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        VoiceViewHolder holder;
        // Only a new row pays for the inflate, the view lookups and the listeners; a recycled row
        // gets all of them back from its tag.
        if (convertView == null) {
            convertView = ((LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.vocehist_listview_item_row, parent, false);
            holder = new VoiceViewHolder();
            holder.position = position;
            holder.nameView = (TextView) convertView.findViewById(R.id.txtName);
            holder.dateView = (TextView) convertView.findViewById(R.id.txtData);
            holder.playButton = (ImageButton) convertView.findViewById(R.id.btnPlay);
            // This tag keeps the position from inflation time and is set only here, unlike
            // useButton's tag, which is refreshed on every bind.
            holder.playButton.setTag(holder.position);
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ((MainActivity) context).playAudio(items.get(holder.position).getRecordName());
                    ((MainActivity) context).voiceTabTitle.setTextColor(Color.WHITE);
                }
            });
            // The listener does nothing for states outside 0, 1 and 2.
            holder.useButton = (ImageButton) convertView.findViewById(R.id.btnUse);
            holder.useButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    // States 0 and 2 use the sender's indicative and state 1 the receiver's. Any other
                    // state ignores the click.
                    if (items.get(holder.position).getState() == 0 || items.get(holder.position).getState() == 2) {
                        ((MainActivity) context).markIndicative(items.get(holder.position).getFromIndicative(), true);
                        ((MainActivity) context).selectIndicative(items.get(holder.position).getFromIndicative());
                    } else if (items.get(holder.position).getState() == 1) {
                        ((MainActivity) context).markIndicative(items.get(holder.position).getToIndicative(), true);
                        ((MainActivity) context).selectIndicative(items.get(holder.position).getToIndicative());
                    }
                }
            });
            convertView.setTag(holder);
        } else {
            holder = (VoiceViewHolder) convertView.getTag();
        }
        // Must run on every bind, including reuse, so later clicks on a recycled row target this
        // position's item.
        holder.position = position;
        HistoryItem item = this.items.get(position);
        // A state other than 0, 1 or 2 leaves the name and icon from the row's previous use.
        if (item.getState() == 0 || item.getState() == 2) {
            holder.nameView.setText(item.getFromIndicative());
        } else if (item.getState() == 1) {
            holder.nameView.setText(item.getToIndicative());
        }
        holder.useButton.setTag(holder.position);
        // Example: an item that HistoryItem aged from state 0 to 2 shows the delete icon but still
        // the sender's indicative.
        if (item.getState() == 0) {
            holder.useButton.setImageResource(R.drawable.arrowleftblue);
        } else if (item.getState() == 1) {
            holder.useButton.setImageResource(R.drawable.arrowrightgreen);
        } else if (item.getState() == 2) {
            holder.useButton.setImageResource(R.drawable.ic_delete);
        }
        // getStartMillis is in milliseconds, which is the unit Date's constructor takes.
        holder.dateView.setText(this.dateFormat.format(new Date(item.getStartMillis())));
        return convertView;
    }
}
