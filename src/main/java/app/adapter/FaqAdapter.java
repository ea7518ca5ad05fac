/*
 * Feeds an expandable list with FAQ entries. Each question from getQuestionList is a group, and
 * each group has exactly one child: the answer at the same index in getAnswerList. Both lists are
 * read by position, so the answer list needs an entry at every question's index, in matching
 * order. Group rows and child rows reuse their views through one shared holder class.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.FAQ;

public class FaqAdapter extends BaseExpandableListAdapter {

    private Context context;
    private LayoutInflater inflater;
    private FAQ faq;

    public FaqAdapter(Context context, FAQ faq) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.faq = faq;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // childPosition is not used here. The single child of group n is answer n, turned into
        // text with toString.
        return this.faq.getAnswerList().get(groupPosition).toString();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        FaqViewHolder faqViewHolder;
        String childText = (String) getChild(groupPosition, childPosition);
        if (convertView == null) {
            faqViewHolder = new FaqViewHolder();
            convertView = inflater.inflate(R.layout.row_faq_child_items, null);
            faqViewHolder.childText = convertView.findViewById(R.id.faq_child_text_view);
            convertView.setTag(faqViewHolder);
        } else {
            faqViewHolder = (FaqViewHolder) convertView.getTag();
        }

        faqViewHolder.childText.setText(childText);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // This is fixed at one because each question has exactly one answer row.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.faq.getQuestionList().get(groupPosition).toString();
    }

    @Override
    public int getGroupCount() {
        // The size of the question list sets the group count. The answer list's size is never
        // checked against it.
        return this.faq.getQuestionList().size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        FaqViewHolder faqViewHolder;
        String groupText = (String) getGroup(groupPosition);
        if (convertView == null) {
            faqViewHolder = new FaqViewHolder();
            convertView = inflater.inflate(R.layout.row_faq_group_items, null);
            faqViewHolder.groupText = convertView.findViewById(R.id.faq_group_text_view);
            convertView.setTag(faqViewHolder);
        } else {
            faqViewHolder = (FaqViewHolder) convertView.getTag();
        }

        faqViewHolder.groupText.setText(groupText);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // The ids are positions, so they are not stable when the data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    /**
     * Group rows and child rows share this holder. Each row sets only the field for its own text
     * view, so the other field stays null.
     */
    class FaqViewHolder {
        TextView childText;
        TextView groupText;
    }
}
