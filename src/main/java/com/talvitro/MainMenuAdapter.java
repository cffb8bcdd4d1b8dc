/*
 * Adapts a list of ExpandListGroup objects to an ExpandableListView and draws each group and child
 * with its name, icon and enabled look. Group positions index straight into that list, and child
 * positions index into each group's item list. The constructor also hooks the view's expand and
 * collapse events to keep each group's expanded flag in step, which the activity's group click
 * handler reads.
 */
package com.talvitro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class MainMenuAdapter extends BaseExpandableListAdapter {

    private Context ctx;
    private ArrayList<ExpandListGroup> menuItems;
    private ExpandableListView elv;

    public MainMenuAdapter(Context ctx, ExpandableListView elv, ArrayList<ExpandListGroup> menuItems) {
        this.ctx = ctx;
        this.menuItems = menuItems;
        this.elv = elv;
        // Setting these listeners on the view replaces those of any earlier adapter, so after a
        // refresh only the current group list is updated.
        elv.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                ((ExpandListGroup)getGroup(groupPosition)).setExpanded(false);
            }
        });
        elv.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                ((ExpandListGroup)getGroup(groupPosition)).setExpanded(true);
            }
        });
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return menuItems.get(groupPosition).getItems().get(childPosition);
    }

    /**
     * Ids are plain positions, so a child id is unique only within its own group.
     */
    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup viewGroup) {
        final ExpandListItem eli = (ExpandListItem)getChild(groupPosition, childPosition);
        View childView = view;
        // Reuses the recycled row when one is given; only a null view is inflated anew.
        if (childView == null) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            childView = inflater.inflate(R.layout.main_menu_item, null);
        }
        TextView tv = (TextView)childView.findViewById(R.id.tvMINaziv);
        tv.setText(eli.ime);
        // A disabled item is drawn with disabled text, but isChildSelectable still returns true,
        // so the tap still reaches the child click listener.
        tv.setEnabled(eli.isEnabled());
        ImageView iv = (ImageView)childView.findViewById(R.id.ivIkona);
        iv.setImageResource(eli.getIcon());
        return childView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return menuItems.get(groupPosition).getItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return menuItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return menuItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup viewGroup) {
        final ExpandListGroup elg = (ExpandListGroup)getGroup(groupPosition);
        View groupView = view;
        if (groupView == null) {
            LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            groupView = inflater.inflate(R.layout.main_menu_group, null);
        }
        TextView tv = (TextView)groupView.findViewById(R.id.tvGINaziv);
        tv.setText(elg.ime);
        // Groups follow the same pattern: the enabled flag only changes how the text looks.
        tv.setEnabled(elg.isEnabled());
        ImageView iv = (ImageView)groupView.findViewById(R.id.ivIkona);
        iv.setImageResource(elg.getIcon());
        return groupView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
