/*
 * Shows pending friend requests in a swipeable list and lets the user accept or ignore each one.
 * On creation it clears the "newFriend_attention" flag in the "login" preferences and the global
 * new-request flag. GetFriendReqTask then posts to the friend-request URL off the main thread and
 * hands the parsed UserInfo list to RequestAdapter. Accepting goes through a row's button and
 * ignoring through the swipe menu's delete item, and both run DoReqTask with that request's
 * userId. On a status of 0 it decrements the global request count, and an accept also rebuilds
 * GlobalInfo.friends and saves the returned array. The adapter then drops that user, and the list
 * is hidden once no rows remain.
 */
package com.pelrerex.pro.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.renledex.socket.LogUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.pelrerex.pro.bean.UserInfo;
import com.pelrerex.pro.config.WebUrlConfig;
import com.pelrerex.pro.utils.BaseTask;
import com.pelrerex.pro.utils.DialogUtil;
import com.pelrerex.pro.utils.GlobalInfo;
import com.pelrerex.pro.utils.HttpUtil;
import com.pelrerex.pro.utils.JsonParser;
import com.pelrerex.pro.view.LoadingDialog;
import com.pelrerex.steward.R;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewFriendsActivity extends BaseActivity {

    private SwipeMenuListView listView;
    private RequestAdapter adapter;
    /**
     * Set in initUI before any task is started; DoReqTask saves the refreshed friend array under
     * "friends" here.
     */
    private SharedPreferences loginPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_friends);

        // Same "login" file that loginPref opens later; commit() writes synchronously, so the
        // cleared flag is stored before the list is loaded.
        SharedPreferences sp = SleepApplication.getInstance().getSharedPreferences("login", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putBoolean("newFriend_attention", false);
        edit.commit();

        // Order matters: initListener and initUI use ivLeft, tvTitle and listView, which findView
        // assigns.
        findView();
        initListener();
        initUI();
    }

    @Override
    protected void findView() {
        super.findView();
        ivLeft = (ImageView) findViewById(R.id.iv_left);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        listView = (SwipeMenuListView) findViewById(R.id.listView_SwipeMenuListView);
    }

    @Override
    protected void initListener() {
        super.initListener();
        ivLeft.setOnClickListener(this);
        listView.setOnMenuItemClickListener(menuItemClickListener);
    }

    @Override
    protected void initUI() {
        super.initUI();
        GlobalInfo.mHaveNewFriendRequest = false;
        loginPref = this.getSharedPreferences("login", Context.MODE_PRIVATE);
        ivLeft.setVisibility(View.VISIBLE);
        ivLeft.setBackgroundResource(R.drawable.iv_back_bg);
        tvTitle.setText(R.string.Label_NewFriends);

        // Every row gets this single swipe item, and its click goes to menuItemClickListener,
        // which treats it as ignoring the request.
        SwipeMenuCreator creator = new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                SwipeMenuItem deleteItem = new SwipeMenuItem(mContext);
                deleteItem.setBackground(new ColorDrawable(Color.rgb(0xDF, 0x83,
                        0x5E)));
                deleteItem.setWidth(getResources().getDimensionPixelSize(
                        R.dimen.list_menu_width));
                deleteItem.setTitle(getString(R.string.delete));
                deleteItem.setTitleSize(20);
                deleteItem.setTitleColor(Color.WHITE);
                menu.addMenuItem(deleteItem);
            }
        };
        listView.setMenuCreator(creator);

        // Starts with a null list, for which getCount reports 0, so the list is empty until
        // GetFriendReqTask calls setData.
        adapter = new RequestAdapter(null);
        listView.setAdapter(adapter);

        new GetFriendReqTask(this).execute();
    }

    /**
     * 菜单点击事件监听
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public void onMenuItemClick(int position, SwipeMenu arg1, int index) {
            LogUtil.log(TAG + " onMenuItemClick pos:" + position + ",index:"
                    + index);
            // index is not checked because the menu has one item; position picks the row, and
            // false makes DoReqTask post to the ignore URL.
            UserInfo user = adapter.getItem(position);
            // 忽略
            new DoReqTask(mContext, false, user.userId).execute();
        }
    };

    @Override
    protected void onSleepClick(View v) {
        if (v == ivLeft) {
            exit();
        }
    }

    class GetFriendReqTask extends
            BaseTask<Void, Void, ArrayList<UserInfo>> {
        LoadingDialog loadingDialog;

        public GetFriendReqTask(Context context) {
            super(context);
        }

        @Override
        protected void onPreExe() {
            // The dialog cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it on either outcome.
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        /**
         * Returns the parsed list only when the body is non-empty and "status" is 0; an empty
         * body, any other status or a caught exception yields null.
         */
        @Override
        protected ArrayList<UserInfo> doInBackground(Void... params) {
            try {
                // 查询申请
                String friendRequest = HttpUtil.sendPost(
                        WebUrlConfig.URL_FRIEND_REQUEST, null);
                if (!TextUtils.isEmpty(friendRequest)) {
                    JSONObject json = new JSONObject(friendRequest);
                    if (json.optInt("status") == 0) {
                        JSONArray requests = json.optJSONArray("data");
                        ArrayList<UserInfo> list = new ArrayList<UserInfo>();
                        for (int i = 0; i < requests.length(); i++) {
                            JSONObject obj = requests.optJSONObject(i);
                            UserInfo user = JsonParser
                                    .parseUserInfo(obj);
                            list.add(user);
                        }

                        return list;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<UserInfo> result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // A null result and an empty list are treated alike: the list view is hidden rather
            // than shown with zero rows.
            if (result != null && result.size() > 0) {
                adapter.setData(result);
                adapter.notifyDataSetChanged();
                listView.setVisibility(View.VISIBLE);
            } else {
                listView.setVisibility(View.GONE);
            }
        }
    }

    class DoReqTask extends BaseTask<Void, Void, Boolean> {
        LoadingDialog loadingDialog;
        /**
         * true posts to the agree URL and false to the ignore URL; it also decides whether
         * onPostExecute shows the success tip.
         */
        boolean accept;
        int userId;

        public DoReqTask(Context context, boolean accept, int userId) {
            super(context);
            this.accept = accept;
            this.userId = userId;
        }

        @Override
        protected void onPreExe() {
            loadingDialog = new LoadingDialog(mContext);
            loadingDialog.setMessage(R.string.waiting);
            loadingDialog.setCancelable(false);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The request is identified by the requester's id, sent as friendUserId.
                HashMap<String, String> params1 = new HashMap<String, String>();
                params1.put("friendUserId", String.valueOf(userId));

                String res;
                if (accept) {
                    res = HttpUtil.sendPost(WebUrlConfig.URL_AGREE_REQUEST,
                            params1);
                } else {
                    res = HttpUtil.sendPost(WebUrlConfig.URL_IGNORE_REQUEST,
                            params1);
                }

                LogUtil.log(TAG + " doRequest res:" + res);

                if (!TextUtils.isEmpty(res)) {
                    JSONObject json = new JSONObject(res);
                    if (json.optInt("status") == 0) {
                        // Runs on success for both accept and ignore, since either one settles a
                        // pending request.
                        GlobalInfo.mFriendReqCount--;
                        if (accept) {// 同意请求，更新好友列表
                            // The cached friends are replaced by the server's "friends" array
                            // rather than added to; a missing array gives fcount 0 and leaves the
                            // cache empty.
                            GlobalInfo.friends.clear();
                            JSONObject jobj = json.optJSONObject("data");
                            JSONArray jfriends = jobj.optJSONArray("friends");
                            int fcount = jfriends == null ? 0 : jfriends.length();

                            for (int i = 0; i < fcount; i++) {
                                JSONObject jf = jfriends.getJSONObject(i);
                                UserInfo f = JsonParser.parseUserInfo(jf);
                                // Every entry taken from this response gets userGroup 1.
                                f.userGroup = 1;
                                GlobalInfo.friends.add(f);
                            }

                            // An empty list is not written, so any list saved earlier under
                            // "friends" in the "login" preferences stays.
                            if (fcount > 0) {
                                SharedPreferences.Editor editor = loginPref.edit();
                                editor.putString("friends",
                                        jfriends.toString()).commit();
                            }
                        }

                        return true;
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            loadingDialog.dismiss();
            // On false nothing changes, so the row stays and the user can try again.
            if (result) {
                if (accept) {
                    DialogUtil.showTips(mContext, R.string.operate_success);
                }

                // Matches by userId rather than by position, so the handled row is removed even if
                // rows moved while the task ran; an ignore shows no tip.
                adapter.removeItem(userId);
                adapter.notifyDataSetChanged();
                // Hides the list once the last request is handled, as GetFriendReqTask does for an
                // empty result.
                if (adapter.getCount() == 0) {
                    listView.setVisibility(View.GONE);
                } else {
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private class RequestAdapter extends BaseAdapter {
        private List<UserInfo> list;
        private ImageLoader imageLoader = ImageLoader.getInstance();
        private LayoutInflater inflater = getLayoutInflater();

        RequestAdapter(List<UserInfo> list) {
            this.list = list;
        }

        /**
         * Rows are recycled through the ViewHolder tag. The click listener is replaced on each
         * bind, so a view that showed row 0 and is rebound for row 3 accepts row 3's user.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            ViewHolder holder;
            if (v == null) {
                v = inflater.inflate(R.layout.list_request_item, null);
                holder = new ViewHolder();
                holder.ivPhoto = (ImageView) v.findViewById(R.id.iv_photo);
                holder.tvName = (TextView) v.findViewById(R.id.tv_name);
                holder.btnAccept = (Button) v.findViewById(R.id.btn_accept);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            final UserInfo user = getItem(position);
            // A null or empty picUrl sets the default icon, which also replaces any image left
            // from a recycled row.
            if (!TextUtils.isEmpty(user.picUrl)) {
                imageLoader
                        .displayImage(
                                user.picUrl,
                                holder.ivPhoto,
                                SleepApplication.getInstance()
                                        .getImageOption());
            } else {
                holder.ivPhoto.setImageResource(R.drawable.default_icon);
            }
            holder.tvName.setText(user.nickname);

            holder.btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new DoReqTask(mContext, true, user.userId).execute();
                }
            });

            return v;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public UserInfo getItem(int position) {
            // Only valid once setData has given a list; while list is null, getCount reports 0
            // rows.
            return list.get(position);
        }

        @Override
        public int getCount() {
            return list == null ? 0 : list.size();
        }

        /**
         * Keeps the caller's list itself, so removeItem later changes that same list.
         */
        public void setData(ArrayList<UserInfo> list) {
            this.list = list;
        }

        /**
         * Removes at most the first entry with a matching userId; no match or an empty list leaves
         * the data unchanged. The caller must call notifyDataSetChanged afterwards.
         */
        public void removeItem(int userId) {
            if (getCount() > 0) {
                Iterator<UserInfo> itor = list.iterator();
                while (itor.hasNext()) {
                    UserInfo user = itor.next();
                    if (user.userId == userId) {
                        itor.remove();
                        break;
                    }
                }
            }
        }

        class ViewHolder {
            ImageView ivPhoto;
            TextView tvName;
            Button btnAccept;
        }
    }
}
