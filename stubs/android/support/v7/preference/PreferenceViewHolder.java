package android.support.v7.preference;

import android.view.View;

/**
 * Stand-in for preference-v7's PreferenceViewHolder, which no registry here serves: the row view
 * of one preference, with its views looked up by id.
 */
public class PreferenceViewHolder {
    /**
     * Unlike the support class, this is not a RecyclerView.ViewHolder subclass.
     */
    public final View itemView;

    public PreferenceViewHolder(View itemView) {
        this.itemView = itemView;
    }

    public View findViewById(int id) {
        return itemView.findViewById(id);
    }
}
