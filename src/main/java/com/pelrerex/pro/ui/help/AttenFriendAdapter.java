/*
 * Binds a list of UserInfo into RecyclerView rows, each with a photo, a name and a tag icon. The
 * row at position 0 is a fixed "add friend" tile. Every other position shows the friend at that
 * same list index. Photos with a URL are loaded through the shared ImageLoader using the
 * application's image options; other photos fall back to a default icon.
 */
package com.pelrerex.pro.ui.help;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.ui.SleepApplication;
import com.pelrerex.steward.R;

import java.util.List;

public class AttenFriendAdapter extends RecyclerView.Adapter<AttenFriendAdapter.AttenFriViewHolder> {

    private List<UserInfo> friends;
    private Context context;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public AttenFriendAdapter(List<UserInfo> friends, Context context) {
        this.friends = friends;
        this.context=context;
        inflater=LayoutInflater.from(context);
        imageLoader=ImageLoader.getInstance();
    }

    @Override

    public int getItemCount() {
        // A null list gives zero rows rather than a NullPointerException.
        return friends==null? 0:friends.size();
    }

    @Override
    public void onBindViewHolder(AttenFriViewHolder viewHolder, int position) {
        // Positions map straight to list indices, so the list's entry 0 sits in the slot of the
        // add tile and is never read here.
        if (position==0){
            viewHolder.ivPhoto.setImageResource(R.drawable.iv_add_friend);
            viewHolder.tvName.setText(R.string.attention_friends);
            // Rows are recycled, so the tag is hidden here and shown again in the other branch;
            // without both calls, a reused row would keep the state of its last use.
            viewHolder.ivTag.setVisibility(View.GONE);
        }else {
            UserInfo user = friends.get(position);
            // An empty or null picUrl skips the network load; in that case the photo gets the
            // default drawable, which replaces whatever image the recycled row held.
            if(!TextUtils.isEmpty(user.picUrl))
                imageLoader.displayImage(user.picUrl, viewHolder.ivPhoto, SleepApplication.getScreenManager().getImageOption());
            else
                viewHolder.ivPhoto.setImageResource(R.drawable.default_icon);
            viewHolder.tvName.setText(user.nickname);
            viewHolder.ivTag.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AttenFriViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root layout params from the item XML are not
        // applied against the RecyclerView.
        View view = inflater.inflate(R.layout.item_atten_friends, null);
        return new AttenFriViewHolder(view);
    }

    /**
     * Looks up the three child views once per created row so that binding does not repeat the
     * findViewById calls.
     */
    public class AttenFriViewHolder extends RecyclerView.ViewHolder{

        private TextView tvName;
        private ImageView ivPhoto;
        private ImageView ivTag;

        public AttenFriViewHolder(View v) {
            super(v);
            tvName = (TextView) v.findViewById(R.id.tv_atten_friend_name);
            ivPhoto = (ImageView) v.findViewById(R.id.iv_atten_friend_pic);
            ivTag=  (ImageView) v.findViewById(R.id.iv_atten_friend_tag);
        }
    }
}
