/*
 * Binds a list of AlexaListItem rows to views inflated from list_template_row_item. The left text
 * is shown as it is, and the right text is shown with its first letter upper-cased. getView reuses
 * recycled row views through a ViewHolder stored in each view's tag, so a row is inflated and its
 * views are looked up only once.
 */
package com.jaltatia.vantage.avenger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class AlexaItemsListAdapter extends ArrayAdapter<AlexaListItem> {


    private ArrayList<AlexaListItem> items;
    private Context context;

    /**
     * Caches the two TextViews so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView leftTextTv;
        TextView rightTextTv;
    }

    public AlexaItemsListAdapter(Context context, ArrayList<AlexaListItem> items) {
        super(context, R.layout.list_template_row_item, items);
        this.context = context;
        this.items = items;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AlexaListItem alexaListItem = getItem(position);
        ViewHolder viewHolder;
        final View result;

        // A recycled convertView must have been inflated by this method, because its tag is cast
        // to ViewHolder.
        if (convertView == null) {
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            // attachToRoot is false because the list view adds the returned row itself.
            convertView =  inflater.inflate(R.layout.list_template_row_item, parent, false);

            viewHolder.leftTextTv = convertView.findViewById(R.id.leftTextTv);
            viewHolder.rightTextTv = convertView.findViewById(R.id.rightTextTv);
            result = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            result = convertView;
        }

        viewHolder.leftTextTv.setText(alexaListItem.getLeftTextField());

        // The first character is upper-cased in the default locale, for example "sunny" to
        // "Sunny". A missing or empty right text is shown as it is.
        String rightTextField = alexaListItem.getRightTextField();
        if (rightTextField != null && !rightTextField.isEmpty()) {
            rightTextField = rightTextField.substring(0,1).toUpperCase()+rightTextField.substring(1);
        }

        viewHolder.rightTextTv.setText(rightTextField);
        return result;
    }
}
