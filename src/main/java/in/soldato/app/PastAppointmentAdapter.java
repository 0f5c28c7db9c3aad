/*
 * Binds a list of AppointmentModel records to RecyclerView rows, one row per list entry.
 * onCreateViewHolder inflates the row layout, and the ViewHolder looks up its six views once per
 * inflated row. onBindViewHolder then fills those views for a position, turning the raw status
 * into a label on a rounded coloured badge and the type into an icon. The adapter keeps the
 * caller's list instance rather than a copy, so the item count follows that list.
 */
package in.soldato.app;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class PastAppointmentAdapter
        extends RecyclerView.Adapter<PastAppointmentAdapter.ViewHolder> {

    /**
     * Held by reference, and both getItemCount and onBindViewHolder read it, so every bound
     * position must be within its current size.
     */
    ArrayList<AppointmentModel> list;

    public PastAppointmentAdapter(ArrayList<AppointmentModel> list) {

        this.list = list;

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                         int viewType) {

        // attachToRoot is false because the RecyclerView adds the row itself. The parent is still
        // passed so the layout's root parameters are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_past_appointment,
                        parent,
                        false);

        return new ViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder,
                                 int position) {

        AppointmentModel model =
                list.get(position);

        holder.typeText.setText(
                model.getType()
        );

        holder.dateText.setText(
                model.getDate()
        );

        holder.timeText.setText(
                model.getTime()
        );

        // This raw status is always overwritten below by one of three labels.
        holder.statusText.setText(
                model.getStatus()
        );

        // 🔥 Booked On Text
        holder.bookedOnText.setText(
                model.getBookedOn()
        );

        // =========================
        // STATUS COLOR SYSTEM
        // =========================

        GradientDrawable bg =
                new GradientDrawable();

        // Each bind builds its own drawable, so no two rows share one mutable background. The
        // radius is in pixels.
        bg.setCornerRadius(50);

        // Matching is exact and case-sensitive. Only "approved" and "rejected" get their own label
        // and colour. Every other value, such as "Approved" or an empty string, falls through to
        // Pending.
        if(model.getStatus().equals("approved")){

            holder.statusText.setText("Approved");
            bg.setColor(Color.parseColor("#22C55E"));

        } else if(model.getStatus().equals("rejected")){

            holder.statusText.setText("Rejected");
            bg.setColor(Color.parseColor("#EF4444"));

        } else{

            holder.statusText.setText("Pending");
            bg.setColor(Color.parseColor("#FACC15"));

        }

        holder.statusText.setBackground(bg);

        // Black text is used on all three badge colours.
        holder.statusText.setTextColor(Color.BLACK);

        // =========================
        // ICON SYSTEM
        // =========================

        if(model.getType().equals("Chat")){

            // Type matching is exact as well, and anything other than Chat, Audio or Video gets
            // the person icon. Every branch sets an icon, so a recycled row never keeps the
            // previous row's icon.
            holder.typeIcon.setImageResource(
                    R.drawable.ic_chat
            );

        } else if(model.getType().equals("Audio")){

            holder.typeIcon.setImageResource(
                    R.drawable.ic_call
            );

        } else if(model.getType().equals("Video")){

            holder.typeIcon.setImageResource(
                    R.drawable.ic_video
            );

        } else{

            holder.typeIcon.setImageResource(
                    R.drawable.ic_person
            );

        }

    }

    @Override
    public int getItemCount() {

        // Reads the shared list live, so whoever changes that list must notify the adapter.
        return list.size();

    }

    /**
     * Caches the row's views so that findViewById runs once per inflated row rather than on every
     * bind.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder {

        ImageView typeIcon;

        TextView typeText;

        TextView dateText;

        TextView timeText;

        TextView statusText;

        TextView bookedOnText;

        public ViewHolder(@NonNull View itemView) {

            super(itemView);

            typeIcon =
                    itemView.findViewById(R.id.typeIcon);

            typeText =
                    itemView.findViewById(R.id.typeText);

            dateText =
                    itemView.findViewById(R.id.dateText);

            timeText =
                    itemView.findViewById(R.id.timeText);

            statusText =
                    itemView.findViewById(R.id.statusText);

            bookedOnText =
                    itemView.findViewById(R.id.bookedOnText);
        }
    }
}
