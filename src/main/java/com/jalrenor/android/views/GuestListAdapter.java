/*
 * Supplies list rows from a list of GuestList objects, each row inflated from the shared choice
 * layout with its icon hidden. getView inflates a row only when no recycled row is passed in. It
 * caches the row's views in a ViewHolder stored as the row's tag, and every later call just
 * rebinds the title, the description and the holder's GuestList. The UseDetails flag decides both
 * the styling applied at inflation and which text fills the description, so it should be set
 * before the first rows are built. All rows share one click listener.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalrenor.datamodel.GuestList;
import com.jalrenor.inloop.R;

import java.util.ArrayList;
import java.util.List;

public class GuestListAdapter extends BaseAdapter
{

    private Context _context;
    /**
     * With the second constructor this holds the caller's own list, so adding or removing items
     * there changes what the adapter reports.
     */
    private List<GuestList> list;

    /**
     * When true, new rows get the button background, grow to fit their content and show a
     * multi-line description text; when false the description shows the price info instead.
     */
    public boolean UseDetails;

    public GuestListAdapter(Context context)
    {
        _context = context;

        list = new ArrayList<GuestList>();
    }

    public GuestListAdapter(Context context, List<GuestList> guestLists)
    {
        _context = context;

        list = guestLists;
    }

    /**
     * One listener serves all rows, so it can tell rows apart only through the ViewHolder in the
     * clicked row's tag.
     */
    private View.OnClickListener listener;

    public void setOnClickListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getItem(int position)
    {
        GuestList guestList = list.get(position);

        // Returns the item's text rather than the object; the GuestList itself is reached through
        // getItemIndex or the row's ViewHolder.
        return guestList.toString();
    }

    public int getItemIndex(GuestList guestList)
    {
        // Matching uses GuestList equality, and the result is -1 when the guest list is not in the
        // list.
        return list.indexOf(guestList);
    }

    @Override
    public int getCount()
    {
        return list.size();

    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position)
    {
        return 0;
    }

    @Override
    public int getViewTypeCount()
    {
        return 1;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        ViewHolder holder;

        GuestList guestList = list.get(position);

        // Styling is applied only to freshly inflated rows; a recycled row keeps the styling it
        // got at inflation, so changing UseDetails later affects only new rows.
        if (row == null)
        {
            LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = mInflater.inflate(R.layout.list_choice, parent, false);

            if (UseDetails)
            {
                RelativeLayout choiceContainer = (RelativeLayout) row.findViewById(R.id.choiceContainer);

                choiceContainer.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.button_inloop));

                ViewGroup.LayoutParams linearLayoutParams = choiceContainer.getLayoutParams();

                linearLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                choiceContainer.setLayoutParams(linearLayoutParams);
            }

            holder = new ViewHolder();

            holder.icon = (ImageView) row.findViewById(R.id.choiceIcon);

            holder.icon.setVisibility(View.GONE);

            holder.title = (TextView) row.findViewById(R.id.choiceTitle);
            holder.description = (TextView) row.findViewById(R.id.choiceDescription);

            if (UseDetails)
            {
                holder.description.setSingleLine(false);

                ViewGroup.LayoutParams linearLayoutParams = holder.description.getLayoutParams();

                linearLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;

                holder.description.setLayoutParams(linearLayoutParams);
            }

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        holder.title.setText(guestList.getListType());

        if (UseDetails)
        {
            holder.description.setText(guestList.getDescription());
        }
        else
        {
            holder.description.setText(guestList.getPriceInfo());
        }

        // Refreshed on every bind because a recycled row may have shown a different guest list
        // before.
        holder.GuestList = guestList;

        row.setOnClickListener(listener);

        return row;
    }

    public static class ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView description;
        public GuestList GuestList;
    }
}
