/*
 * Shows an offer's tasks as rows, each with a status icon, a title, a description and a reward
 * button, all styled by the task's status code. The rows themselves are disabled, so the only tap
 * target is the button. This adapter is the button's click handler: it reads the row position from
 * the button's tag and passes it to the OnTaskClickListener after logging an offer_cta_tap event.
 * A task with status 0 or 1 gets an active button only when it is first in the list or directly
 * follows a task with status 4 or 5. The taskId and storeName given at construction are sent with
 * every tap's analytics event, whichever row was tapped.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.LineHeightSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import in.welrotro.cashboss.R;
import in.welrotro.cashboss.model.Task;

import java.util.ArrayList;
import java.util.HashMap;

public class OfferTaskAdapter extends BaseAdapter implements View.OnClickListener {


    private ArrayList<Task> tasks;
    private LayoutInflater inflater;
    Activity activity;
    OnTaskClickListener listener;
    private String taskId;
    private String storeName;

    public OfferTaskAdapter(ArrayList<Task> tasks, Activity context, OnTaskClickListener listener, String taskId, String storeName) {
        this.tasks = tasks;
        this.activity = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.taskId = taskId;
        this.storeName = storeName;
    }

    /**
     * This swaps the list reference without calling notifyDataSetChanged. The caller has to call
     * it for the list to redraw.
     */
    public void setTasks(ArrayList<Task> tasks){
        this.tasks = tasks;
    }

    @Override
    public int getCount() {
        return tasks.size();
    }

    @Override
    public Object getItem(int i) {
        // This returns the position itself, boxed, not a Task. To get a task, index the list
        // directly.
        return i;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public boolean isEnabled(int position) {
        // Every row reports itself disabled, so the list view does not treat a row tap as an item
        // click. Only the reward button takes taps.
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {

        TaskViewHolder taskViewHolder;
        if (convertView == null) {
            taskViewHolder = new TaskViewHolder();
            convertView = inflater.inflate(R.layout.offer_details_task_status, viewGroup, false);
            taskViewHolder.titleText = convertView.findViewById(R.id.title);
            taskViewHolder.descriptionText = convertView.findViewById(R.id.description);
            taskViewHolder.buttonText = convertView.findViewById(R.id.btnAmount);
            taskViewHolder.iconView = convertView.findViewById(R.id.circular_image);
            convertView.setTag(taskViewHolder);
        } else {
            taskViewHolder = (TaskViewHolder) convertView.getTag();
        }

        Task task = tasks.get(position);
        String description = "";
        String buttonText = null;

        // A missing title shows a visible placeholder text instead of leaving the row blank.
        String title = !TextUtils.isEmpty(task.getTaskTitle()) ? task.getTaskTitle() : "<Error getting Title>";
        taskViewHolder.titleText.setText(title);
        // The button is hidden whenever the reward value is empty. This holds even for statuses
        // that set their own label, such as Failed or Expired.
        taskViewHolder.buttonText.setVisibility(TextUtils.isEmpty(task.getRewardValue()) ? View.GONE : View.VISIBLE);

        // The divider is hidden only under the last row. Example: with 3 tasks, rows 0 and 1 show
        // it and row 2 does not.
        int separatorVisibility = position != tasks.size() - 1 ? View.VISIBLE : View.GONE;
        convertView.findViewById(R.id.divider).setVisibility(separatorVisibility);

        // These defaults hold unless a status case overrides them: grey text, the not-done text
        // size, no button background (0) and no status text. A status outside 0 to 6 keeps all of
        // them and leaves the button label empty.
        int titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
        int buttonTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
        int buttonTextSize = (int) activity.getResources().getDimension(R.dimen.offerreward_nondone);
        int buttonBackgroundResource = 0;
        String taskCompletedText = null;
        // The button's click handler and enabled state are reset as well; only the cases below
        // whose button acts on a tap set a handler again.
        taskViewHolder.buttonText.setOnClickListener(null);
        taskViewHolder.buttonText.setEnabled(true);

        Task prevTask = null;
        // Only the task directly above decides whether this one is active. The first row has no
        // task above it.
        if (position > 0) {
            prevTask = tasks.get(position - 1);
        }

        switch (task.getTaskStatus()) {
            case 0:
            case 1:
                buttonText = "₹" + (task.getRewardValue() != null ? task.getRewardValue() : "");

                // Example: statuses 4, 0, 0 make row 1 active, because the task above it has
                // status 4. Row 2 stays inactive, because the task above it has status 0.
                if (position == 0 || (prevTask != null && (prevTask.getTaskStatus() == 4 || prevTask.getTaskStatus() == 5))) {
                    taskViewHolder.iconView.setImageResource(R.drawable.task_count_yellow_circle_background);
                    titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_darkgray);
                    buttonTextColor = ContextCompat.getColor(activity, R.color.white);
                    buttonBackgroundResource = R.drawable.bg_selector_button_red;
                    // The position goes into the tag so onClick can tell which row's button was
                    // tapped.
                    taskViewHolder.buttonText.setTag(position);
                    taskViewHolder.buttonText.setOnClickListener(this);
                } else {
                    titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                    buttonTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                    taskViewHolder.iconView.setImageResource(R.drawable.task_count_not_started_circle_background);
                }

                taskCompletedText = buildStatusText("Completed", "Expires", task);
                break;

            case 2:
            case 3:
                taskViewHolder.iconView.setImageResource(R.drawable.task_count_yellow_circle_background);
                buttonText = "₹" + (task.getRewardValue() != null ? task.getRewardValue() : "");
                // The button is enabled when no multikeep date is set or when that time has
                // already passed. A future date disables the button, although its click handler is
                // still attached.
                taskViewHolder.buttonText.setEnabled(task.getMultikeepDate() == null || task.getMultikeepDate().getTime() <= System.currentTimeMillis());
                titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_darkgray);
                buttonTextColor = ContextCompat.getColor(activity, R.color.white);
                buttonBackgroundResource = R.drawable.btn_selector_orange;
                taskViewHolder.buttonText.setTag(position);
                taskViewHolder.buttonText.setOnClickListener(this);
                taskCompletedText = buildStatusText("Completed", "Expires", task);
                break;

            case 4:
                taskViewHolder.iconView.setImageResource(R.drawable.task_count_green_circle_background);
                // Finished statuses use the done text size and keep background 0, so the label
                // reads as plain text.
                buttonTextSize = (int) activity.getResources().getDimension(R.dimen.offerreward_done);
                buttonText = "Earned ₹" + (task.getRewardValue() != null ? task.getRewardValue() : "");
                titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_darkgray);
                buttonTextColor = ContextCompat.getColor(activity, R.color.cashboss2_darkgray);
                taskCompletedText = buildStatusText("Completed", "Expires", task);
                break;

            case 5:
                taskViewHolder.iconView.setImageResource(R.drawable.task_count_red_circle_background);
                buttonText = "Failed";
                buttonTextSize = (int) activity.getResources().getDimension(R.dimen.offerreward_done);
                titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                buttonTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                taskCompletedText = buildStatusText("Completed", "Expires", task);
                break;

            case 6:
                taskViewHolder.iconView.setImageResource(R.drawable.task_count_maroon_circle_background);
                buttonText = "Expired";
                buttonTextSize = (int) activity.getResources().getDimension(R.dimen.offerreward_done);
                titleDescriptionTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                buttonTextColor = ContextCompat.getColor(activity, R.color.cashboss2_middarkgray);
                // Only this status passes the Expired label into the status line.
                taskCompletedText = buildStatusText("Completed", "Expired", task);
                break;
        }

        if (!TextUtils.isEmpty(task.getTaskDescription())) {
            description = task.getTaskDescription();

            // The status text is added after three newlines and styled apart from the description.
            if (!TextUtils.isEmpty(taskCompletedText)) {
                String descriptionText = description + "\n\n\n" + taskCompletedText;

                Spannable wordToSpan = new SpannableString(descriptionText);
                ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(ContextCompat.getColor(convertView.getContext(), R.color.cashboss2_middarkgray));
                // Each span starts at description.length() + 1, just after the first added
                // newline. Example: a 10-character description makes the spans run from index 11
                // to the end, covering the other two newlines and the status text.
                wordToSpan.setSpan(foregroundColorSpan, description.length() + 1, descriptionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
                wordToSpan.setSpan(boldSpan, description.length() + 1, descriptionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                RelativeSizeSpan relativeSizeSpan = new RelativeSizeSpan(0.9f);
                wordToSpan.setSpan(relativeSizeSpan, description.length() + 1, descriptionText.length(), 0);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // LineHeightSpan.Standard needs API 29 (Q). Its height, 42, is in pixels. The
                    // start, description.length() + 5, falls inside the status text's first line,
                    // which begins at description.length() + 3.
                    LineHeightSpan lineHeightSpan = new LineHeightSpan.Standard(42);
                    wordToSpan.setSpan(lineHeightSpan, description.length() + 5, descriptionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                taskViewHolder.descriptionText.setText(wordToSpan);
            } else {
                taskViewHolder.descriptionText.setText(description);
            }
        } else {
            // Without a description the status text is never shown, even when buildStatusText
            // produced one.
            taskViewHolder.descriptionText.setText("<No Description>");
        }

        // An unknown status leaves buttonText null, which is shown as empty text.
        taskViewHolder.buttonText.setText(buttonText == null ? "" : buttonText);
        taskViewHolder.buttonText.setBackgroundResource(buttonBackgroundResource);
        // Labels with no background (finished, failed, expired and inactive rows) are centred only
        // horizontally. Buttons with a background are centred both ways.
        taskViewHolder.buttonText.setGravity(buttonBackgroundResource == 0 ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
        taskViewHolder.buttonText.setTextColor(buttonTextColor);
        // getDimension already returns pixels, so the size is set in px units and is not scaled a
        // second time.
        taskViewHolder.buttonText.setTextSize(TypedValue.COMPLEX_UNIT_PX, buttonTextSize);
        taskViewHolder.titleText.setTextColor(titleDescriptionTextColor);
        taskViewHolder.descriptionText.setTextColor(titleDescriptionTextColor);

        return convertView;
    }

    /**
     * Returns null when getCompletedOn() is empty, so the description is shown alone. Example:
     * getCompletedOn() "A" and getExpiresOn() "B" give "Completed on: A\nExpires on: B". An empty
     * getExpiresOn() leaves only the first line and its newline.
     */
    private String buildStatusText(String completedLabel, String expiryLabel, Task task) {
        String text = null;
        if (!TextUtils.isEmpty(task.getCompletedOn())) {
            text = completedLabel + " on: " + task.getCompletedOn() + "\n";
            if (!TextUtils.isEmpty(task.getExpiresOn())) {
                text = text + expiryLabel + " on: " + task.getExpiresOn();
            }
        }

        return text;
    }

    /**
     * Any failure while logging is printed and swallowed, so the tap still reaches the listener.
     */
    private void trackOfferCta(String storeName, String taskid) {
        try {
            HashMap<String, String> properties = new HashMap<String, String>();
            // The two values are joined with a hyphen. Example: store "S" and task "7" give "S-7".
            properties.put("store_name_task_id", storeName + "-" + taskid);
            Analytics.logEvent("offer_cta_tap", properties);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        int position = 0;

        // Only the view with id btnAmount is handled, and that is the only view this adapter is
        // set on as a click listener.
        switch (view.getId()) {
            case R.id.btnAmount:
                trackOfferCta(storeName, taskId);

                if (listener != null) {
                    // The tag holds the row position set in getView. The analytics call above runs
                    // even when no listener is set.
                    position = (Integer) view.getTag();
                    listener.onTaskClick(position);
                }
                break;
        }
    }

    class TaskViewHolder {
        TextView titleText;
        TextView descriptionText;
        TextView buttonText;
        ImageView iconView;
    }

    public interface OnTaskClickListener {
        void onTaskClick(int position);
    }
}
