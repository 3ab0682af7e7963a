/*
 * Turns message objects into list rows: each row shows a bold or normal title, an HTML note and,
 * for an expanded message, a button that opens the message page in a viewing app. getView recycles
 * rows through a ViewHolder kept in the row tag. It restyles every row from the message's status,
 * where 0 is unread, and from its mExpanded flag; MessageFragment changes both in place when a row
 * is tapped. The message list is kept by reference, and the initLoad flag tells the fragment
 * whether its first fetch has already run.
 */
package tw.com.drasalix.v2;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageAdapter extends BaseAdapter {

    /**
     * The constructor and setMessages keep the caller's list by reference, so the Message objects
     * here are the same ones MessageFragment edits on a tap.
     */
    ArrayList<MessageFragment.Message> mMessages;

    LayoutInflater mInflater;

    Context mContext;

    String mLoginCode;

    /**
     * Set by setInitLoad and never cleared, so MessageFragment fetches messages automatically only
     * the first time it binds to this adapter.
     */
    boolean initLoad;

    public boolean isInitLoad() {
        return initLoad;
    }

    public void setInitLoad() {
        this.initLoad = true;
    }

    /**
     * A null list becomes an empty one, so getCount has a list to size from the start.
     */
    public MessageAdapter(Context context, ArrayList<MessageFragment.Message> messages, String loginCode) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // initialise the data
        if (messages!=null) {
            mMessages = messages;
        }
        else {
            mMessages = new ArrayList<>();
        }
        mLoginCode = loginCode;
    }

    /**
     * The list must not be null, because getCount calls size() on it; notifyDataSetChanged makes
     * the ListView rebind its visible rows.
     */
    public void setMessages(ArrayList<MessageFragment.Message> messages) {
        mMessages = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public MessageFragment.Message getItem(int position) {
        return mMessages.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the index, so after setMessages replaces the list the same id points at a
        // different message.
        return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        ViewHolder holder;
        if (v == null) {
            v = mInflater.inflate(R.layout.message_list_item, null);
            holder = new ViewHolder();
            holder.tvTitle = (TextView)v.findViewById(R.id.tvTitle);
            holder.tvNote = (TextView)v.findViewById(R.id.tvNote);
            holder.btnView = (Button)v.findViewById(R.id.btnView);
            // A focusable button inside a row would take focus and keep the ListView's item click
            // from firing.
            holder.btnView.setFocusable(false);
            holder.llMessage = (LinearLayout)v.findViewById(R.id.llMessage);

            v.setTag(holder);
        }
        else {
            holder = (ViewHolder) v.getTag();
        }

        MessageFragment.Message message = getItem(position);
        Spanned spanned;
        // The flag overload of Html.fromHtml exists only from API 24, so older devices use the
        // one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            spanned = Html.fromHtml(message.mNote, Html.FROM_HTML_MODE_COMPACT);
        else
            spanned = Html.fromHtml(message.mNote);

        // Rows are recycled, so an unread row sets its title back to the layout's bold.
        if (message.mStatus == 1) {
            holder.tvTitle.setTypeface(null, Typeface.NORMAL);
            holder.tvNote.setTypeface(null, Typeface.NORMAL);
        } else {
            holder.tvTitle.setTypeface(null, Typeface.BOLD);
        }

        // Both branches set the same set of properties, so a recycled row never keeps another
        // message's background, line limit, color or button. The collapsed branch also clears the
        // click listener.
        if(message.mExpanded) {
            holder.llMessage.setBackgroundColor(mContext.getResources().getColor(R.color.message_expanded));
            holder.tvNote.setEllipsize(null);
            holder.tvNote.setMaxLines(Integer.MAX_VALUE);
            holder.tvNote.setTextColor(mContext.getResources().getColor(android.R.color.black));
            holder.btnView.setVisibility(View.VISIBLE);
            holder.btnView.setOnClickListener(new ViewClickListener(position));
        }
        else {
            // Collapsed rows use the unread color for status 0 and the collapse color for any
            // other status.
            holder.llMessage.setBackgroundColor(mContext.getResources().getColor(message.mStatus==0?R.color.message_unread:R.color.message_collapse));
            holder.tvNote.setEllipsize(TextUtils.TruncateAt.END);
            holder.tvNote.setMaxLines(1);
            holder.tvNote.setTextColor(mContext.getResources().getColor(android.R.color.darker_gray));
            holder.btnView.setVisibility(View.GONE);
            holder.btnView.setOnClickListener(null);
        }
        holder.tvNote.setText(spanned);
        holder.tvTitle.setText(message.mTitle);
        // Status 0 puts the unread indicator at the start of the title. Passing 0 as the drawable
        // removes any indicator left by an earlier binding.
        holder.tvTitle.setCompoundDrawablesRelativeWithIntrinsicBounds(message.mStatus==0?R.drawable.ic_unread_msg_indicator:0, 0, 0, 0);

        return v;
    }

    /**
     * A new listener is created on each bind of an expanded row. It holds the position rather than
     * the message, so the message is looked up again when the button is clicked.
     */
    final class ViewClickListener implements View.OnClickListener {

        int position;

        public ViewClickListener(int position) {
            this.position = position;
            Log.d("MessageFragment", "message view button clicked: " + (position + 1));
        }

        @Override
        public void onClick(View v) {
            // The stored login code and the message's push type go into the query string of the
            // page that is opened.
            MessageFragment.Message message = getItem(position);
            Uri urlURI = Uri.parse("https://www.rewardsite.example/Page/ECMessage.aspx?LoginCode="+ mLoginCode +"&PushType="+ message.mPushType);
            Intent webIntent = new Intent(Intent.ACTION_VIEW, urlURI);
            mContext.startActivity(webIntent);
        }
    }

    /**
     * Cached in the row's tag so a recycled row skips the findViewById calls.
     */
    class ViewHolder {
        TextView tvTitle;
        TextView tvNote;
        Button btnView;
        LinearLayout llMessage;
    }

}
