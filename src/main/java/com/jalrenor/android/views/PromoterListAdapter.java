/*
 * Supplies list rows from a list of Promoter objects, using the same choice layout with its icon
 * hidden. A row is inflated only when no recycled row is passed in, and its views are cached in a
 * ViewHolder stored as the row's tag. Each bind sets the title to the promoter's text and the
 * description to its payment info, then records the promoter in the holder. All rows share one
 * click listener.
 */
package com.jalrenor.android.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenor.datamodel.Promoter;
import com.jalrenor.inloop.R;

import java.util.ArrayList;
import java.util.List;

public class PromoterListAdapter extends BaseAdapter
{

    private Context _context;
    private List<Promoter> list;

    public PromoterListAdapter(Context context)
    {
        _context = context;

        list = new ArrayList<Promoter>();
    }

    public PromoterListAdapter(Context context, List<Promoter> promoters)
    {
        _context = context;

        // Keeps a reference to the given list instead of copying it, so later changes to that list
        // show up here.
        list = promoters;
    }

    private View.OnClickListener listener;

    public void setOnClickListener(View.OnClickListener listener)
    {
        this.listener = listener;
    }

    @Override
    public String getItem(int position)
    {
        Promoter promoter = list.get(position);

        return promoter.toString();
    }

    public int getItemIndex(Promoter promoter)
    {
        // Matching uses Promoter equality, and the result is -1 when the promoter is not in the
        // list.
        return list.indexOf(promoter);
    }

    @Override
    public int getCount()
    {
        return list.size();

    }

    @Override
    public long getItemId(int position)
    {
        // Ids are positions, so they do not stay the same when the list changes.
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

        Promoter promoter = list.get(position);

        if (row == null)
        {
            LayoutInflater mInflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            row = mInflater.inflate(R.layout.list_choice, parent, false);

            holder = new ViewHolder();

            holder.icon = (ImageView) row.findViewById(R.id.choiceIcon);

            holder.icon.setVisibility(View.GONE);

            holder.title = (TextView) row.findViewById(R.id.choiceTitle);
            holder.description = (TextView) row.findViewById(R.id.choiceDescription);

            row.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) row.getTag();
        }

        holder.title.setText(promoter.toString());
        holder.description.setText(promoter.getPaymentInfo());

        // Updated on every bind so that a click handler reading the row's tag sees the promoter
        // now shown, even in a recycled row.
        holder.Promoter = promoter;

        row.setOnClickListener(listener);

        return row;
    }

    public static class ViewHolder
    {
        ImageView icon;
        TextView title;
        TextView description;
        public Promoter Promoter;
    }
}
