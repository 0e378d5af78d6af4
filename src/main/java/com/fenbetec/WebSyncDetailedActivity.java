/*
 * Shows the manual transcription status screen: a description with pending and transcribed counts,
 * credits, two tabs that switch between a pending panel and a transcribed panel, and a fragment
 * that lists the cards. updateUI redraws the tab styling and counts for the chosen tab, and the
 * fragment is re-sorted through sortTranscribedList with a key from sortPosition. The sort choice
 * is a menu index that is kept in selectedSortOrder and saved in shared preferences. While the
 * activity is resumed, a handler runnable polls for new transcriptions every 5 seconds and, on
 * each 12th run, starts a sync if any card is still in transcription.
 */
package com.fenbetec;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.elrito.util.CBFont;
import com.fenbetec.fragment.WebSyncDetailedFragment;
import com.fenbetec.manualtranscription.ManualTranscriptionSyncManager;
import com.fenbetec.preference.SettingsTranscriptionActivity;
import com.fenbetec.util.SBCAnalytics;

public class WebSyncDetailedActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout detailedPendingLayout, detailedTranscribedLayout;
    private TextView pending, transcribed;
    private TextView pendingCount, transcribedCount;
    private TextView manualTranscriptionDescription;
    private View pendingSeparator, transcribedSeparator;
    /**
     * Shared preferences key for the sort menu index; it is read in onCreate and written when an
     * item in the sort popup is chosen.
     */
    private final String sortOrder="MT_LIST_SORT_ORDER";
    /**
     * Holds an index into mt_sort_array, not the fragment's sort key; sortPosition converts it. It
     * is 0 when nothing has been saved yet.
     */
    private int selectedSortOrder;
    /**
     * Screen position of the select_card view, recorded in onWindowFocusChanged; it stays null
     * until the first focus change.
     */
    private Point p;
    private WebSyncDetailedFragment webSyncDetailedFragment;
    /**
     * 0 means the pending tab and 1 means the transcribed tab; onResume and the polling task
     * reapply it.
     */
    private int fragmentPosition=0;
    /**
     * Counts polling runs since the last sync check and is reset to 0 when it reaches 12.
     */
    private int checkTranscriptionCount=0;
    /**
     * The handler is created with the activity on the main thread, so the posted runnable runs on
     * the UI thread where it can update views.
     */
    private Handler mHandler=new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.websync_detail);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.colorPrimary));
        }
        selectedSortOrder=  ScanBizCardApplication.getInstance().getSharedPreferences().getInt(sortOrder,0);
        ((ImageView) findViewById(R.id.back)).setOnClickListener(this);
        ((TextView) findViewById(R.id.title)).setText(CBFont.forActionBar(R.string.home_mt_title));
        manualTranscriptionDescription =findViewById(R.id.manual_transcription_description);
        manualTranscriptionDescription.setTypeface(CBFont.TYPEFACE.museoSans300());
        // The description gets two numbers, the pending card count and the transcribed count;
        // updateUI recomputes the same text on every refresh.
        manualTranscriptionDescription.setText(String.format(getString(R.string.home_mt_description_counts),ScanBizCardApplication.getInstance().getDataStore().getTranscriptionPendingCards().getCount(),ScanBizCardApplication.getInstance().getDataStore().getNumberOfTranscriptionCards(BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED)));
        TextView mEmail = (TextView) findViewById(R.id.email);
        mEmail.setTypeface(CBFont.TYPEFACE.museoSans300());
        mEmail.setText(ScanBizCardApplication.getInstance().getSharedPreferences().getString("websync_email", ""));
        ((ImageButton) findViewById(R.id.settings)).setOnClickListener(this);
        TextView credits= (TextView) findViewById(R.id.credits);
        credits.setTypeface(CBFont.TYPEFACE.museoSans100());
        credits.setText(String.valueOf(ManualTranscriptionManager.getInstance().getCredits()));
        ((TextView) findViewById(R.id.credits_remaining)).setTypeface(CBFont.TYPEFACE.museoSans300());
        Button addCredits=(Button) findViewById(R.id.add_credits);
        addCredits.setTypeface(CBFont.TYPEFACE.museoSans300());
        addCredits.setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.pending_layout)).setOnClickListener(this);
        ((LinearLayout) findViewById(R.id.transcribed_layout)).setOnClickListener(this);
        pending=(TextView) findViewById(R.id.pending);
        pendingSeparator=findViewById(R.id.pending_separator);
        transcribed=(TextView) findViewById(R.id.transcribed);
        transcribedSeparator=findViewById(R.id.transcribed_separator);
        detailedPendingLayout=(RelativeLayout) findViewById(R.id.detailed_pending_layout);
        detailedTranscribedLayout=(RelativeLayout) findViewById(R.id.detailed_transcribed_layout);
        pendingCount=(TextView) findViewById(R.id.pending_count);
        pendingCount.setTypeface(CBFont.TYPEFACE.museoSans500());
        TextView pending_all_cards =(TextView) findViewById(R.id.select_card);
        pending_all_cards.setTypeface(CBFont.TYPEFACE.museoSans500());
        pending_all_cards.setOnClickListener(this);
        transcribedCount=(TextView) findViewById(R.id.transcribed_count);
        transcribedCount.setTypeface(CBFont.TYPEFACE.museoSans500());
        TextView transcribedDescription=(TextView) findViewById(R.id.transcribed_description);
        transcribedDescription.setTypeface(CBFont.TYPEFACE.museoSans300Italic());
        TextView sortCards=(TextView) findViewById(R.id.sort_cards);
        sortCards.setTypeface(CBFont.TYPEFACE.museoSans500());
        sortCards.setOnClickListener(this);
        webSyncDetailedFragment=new WebSyncDetailedFragment();
        // Uses the framework fragment manager; the fragment's sort is first applied by a tab
        // click, a popup choice or a polling hit.
        getFragmentManager().beginTransaction().replace(R.id.container,webSyncDetailedFragment).commit();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Posts the first poll without delay; the runnable then reschedules itself, and onPause
        // removes it so polling stops while the screen is not in front.
        mHandler.post(checkForNewTranscriptionsTask);
        // Reapplies the current tab so the counts refresh after returning from another screen,
        // such as settings or the card list.
        updateUI(fragmentPosition);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels both the pending and the delayed posts of the task; checkTranscriptionCount is
        // not reset, so the 12-run cycle carries on after the next resume.
        mHandler.removeCallbacks(checkForNewTranscriptionsTask);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.add_credits:
                Intent intent = new Intent();
                intent.setClass(WebSyncDetailedActivity.this, HTMLActivity.class);
                intent.setData(Uri.parse("https://www.vendor.example/pricing/#buy-mt"));
                WebSyncDetailedActivity.this.startActivity(intent);
                break;
            case R.id.pending_layout:
                fragmentPosition = 0;
                updateUI(fragmentPosition);
                // The pending tab is always sorted with key 0, whatever sort order was saved.
                webSyncDetailedFragment.sortTranscribedList(0, 0);
                break;
            case R.id.transcribed_layout:
                fragmentPosition = 1;
                updateUI(fragmentPosition);
                // The transcribed tab uses the saved menu index after mapping; for example, a
                // saved index of 1 becomes key 2.
                webSyncDetailedFragment.sortTranscribedList(1, sortPosition(selectedSortOrder));
                break;
            case R.id.settings:
                startActivity(new Intent(this, SettingsTranscriptionActivity.class));
                break;
            case R.id.select_card:
                // Builds a folder marked with the all_cards special type and passes it to the card
                // list three ways: as the object, its id and its special type.
                Folder folder = new Folder();
                folder.setSpecialType(getResources().getString(R.string.all_cards));
                SBCAnalytics.getInstance().addEvent("Cards_List");
                Intent intentSelectCard = new Intent(this, ListCardsActivity.class);
                intentSelectCard.putExtra("folder", folder);
                intentSelectCard.putExtra("folderId", folder.getId());
                intentSelectCard.putExtra("specialType", folder.getSpecialType());
                this.startActivity(intentSelectCard);
                break;
            case R.id.sort_cards:
                // Before the first window focus change there is no anchor point, so the click does
                // nothing.
                if(p!=null){
                    showPopup(this, p);
                }
                break;
        }
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both gaining and losing focus and overwrites p each time with the select_card
        // view's location, which becomes the popup's anchor.
        int[] location = new int[2];
        TextView button = (TextView) findViewById(R.id.select_card);
        button.getLocationOnScreen(location);
        p = new Point();
        p.x = location[0];
        p.y = location[1];
    }

    // Polls for new transcriptions every 5 seconds; every 12th run triggers a sync if cards are still in transcription.
    private Runnable checkForNewTranscriptionsTask = new Runnable() {
        @Override
        public void run() {
            // When the alert reports new transcriptions, the counts are refreshed and the current
            // tab is re-sorted with the same key rule the tab clicks use.
            if(ManualTranscriptionManager.getInstance().checkAndShowNewTranscriptionsAlert(WebSyncDetailedActivity.this)){
                updateUI(fragmentPosition);
                webSyncDetailedFragment.sortTranscribedList(fragmentPosition,(fragmentPosition==0?0:sortPosition(selectedSortOrder)));
            }
            // Rescheduled on every run, whatever the check returned, which keeps a steady 5000 ms
            // cadence.
            mHandler.postDelayed(this, 5000);
            checkTranscriptionCount++;
            // The first run happens immediately and sets the count to 1, so the 12th run falls 55
            // seconds after resume; each later sync check follows 60 seconds after the previous
            // one.
            if(checkTranscriptionCount==12){
                checkTranscriptionCount=0;
                if(ScanBizCardApplication.getInstance().getDataStore().isCardInTranscriptionStatus()){
                    ManualTranscriptionSyncManager.getInstance().syncNow();
                }
            }
        }
    };

    /**
     * Only positions 0 and 1 change the tabs; any other value refreshes just the description.
     */
    private void updateUI(int position){
        manualTranscriptionDescription.setText(String.format(getString(R.string.home_mt_description_counts),ScanBizCardApplication.getInstance().getDataStore().getTranscriptionPendingCards().getCount(),ScanBizCardApplication.getInstance().getDataStore().getNumberOfTranscriptionCards(BizCardDataStore.TRANSCRIPTION_STATUS_TRANSCRIBED)));
        switch(position){
            case 0:
                pending.setTypeface(CBFont.TYPEFACE.museoSans500());
                pending.setTextColor(ContextCompat.getColor(this,R.color.white));
                pendingSeparator.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
                transcribed.setTypeface(CBFont.TYPEFACE.museoSans300());
                transcribed.setTextColor(ContextCompat.getColor(this,R.color.white_alpha));
                transcribedSeparator.setBackgroundColor(ContextCompat.getColor(this,R.color.white_alpha));
                // The pending count is refreshed only while the pending tab is shown, and the
                // transcribed count only while the transcribed tab is shown, so the hidden tab's
                // count keeps its last value.
                pendingCount.setText(String.format(getString(R.string.mt_pending_transcriptions),ScanBizCardApplication.getInstance().getDataStore().getTranscriptionPendingCards().getCount()));
                detailedPendingLayout.setVisibility(View.VISIBLE);
                detailedTranscribedLayout.setVisibility(View.GONE);
                break;
            case 1:
                pending.setTypeface(CBFont.TYPEFACE.museoSans300());
                pending.setTextColor(ContextCompat.getColor(this,R.color.white_alpha));
                pendingSeparator.setBackgroundColor(ContextCompat.getColor(this,R.color.white_alpha));
                transcribed.setTypeface(CBFont.TYPEFACE.museoSans500());
                transcribed.setTextColor(ContextCompat.getColor(this,R.color.white));
                transcribedSeparator.setBackgroundColor(ContextCompat.getColor(this,R.color.white));
                transcribedCount.setText(String.format(getString(R.string.mt_cards_transcribed),ScanBizCardApplication.getInstance().getDataStore().getTranscribedCards().getCount()));
                detailedPendingLayout.setVisibility(View.GONE);
                detailedTranscribedLayout.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Builds a focusable popup whose width, height and vertical offset come from integer
     * resources, anchors it at point p, and fills it with the sort options list.
     */
    private void showPopup(final Activity context, Point p) {
        int POPUP_WIDTH = getResources().getInteger(R.integer.mt_sort_popup_width);
        int POPUP_HEIGHT = getResources().getInteger(R.integer.mt_sort_popup_height);
        int offsetY=getResources().getInteger(R.integer.mt_sort_popup_offset_y);
        LinearLayout viewGroup = (LinearLayout) context.findViewById(R.id.popup);
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.sort_popup_layout, viewGroup);
        final PopupWindow popup = new PopupWindow(context);
        popup.setContentView(layout);
        popup.setWidth(POPUP_WIDTH);
        popup.setHeight(POPUP_HEIGHT);
        // Being focusable lets the list inside the popup receive touches and key events.
        popup.setFocusable(true);
        // Displaying the popup at the specified location, offset down relative to the button's position.
        popup.setBackgroundDrawable(new BitmapDrawable());

        // Keeps the anchor's x and moves the popup down by offsetY from the anchor's top.
        popup.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + 0, p.y + offsetY);
        TextView title = (TextView) layout.findViewById(R.id.sort_title);
        title.setTypeface(CBFont.TYPEFACE.museoSans500());
        final ListView list = (ListView) layout.findViewById(R.id.list);
        // The checkmark on each row is drawn by the adapter from selectedSortOrder, not from the
        // list's checked state.
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(getPosAdapter());
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                popup.dismiss();
                // The clicked row position becomes the menu index and then sorts the transcribed
                // list (tab 1), whichever tab is showing. It is saved with apply, so the next
                // onCreate restores it.
                selectedSortOrder =position;
                webSyncDetailedFragment.sortTranscribedList(1,sortPosition(selectedSortOrder));
                ScanBizCardApplication.getInstance().getSharedPreferences().edit().putInt(sortOrder, selectedSortOrder).apply();
            }
        });
    }
    /**
     * A new adapter is built each time the popup opens, so its rows show the current
     * selectedSortOrder; the rows are labelled from the mt_sort_array resource.
     */
    private BaseAdapter getPosAdapter(){
        return new BaseAdapter() {
            private String[] items = getResources().getStringArray(R.array.mt_sort_array);
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    // Inflates a new row only when there is no recycled view; a recycled row is
                    // relabelled and its checkmark is reset below.
                    v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.mt_sort_item, null);
                }
                TextView title = (TextView) v.findViewById(R.id.title);
                title.setTypeface(CBFont.TYPEFACE.museoSans300());
                title.setText(items[position]);
                ImageView selected = ((ImageView) v.findViewById(R.id.selected));
                // Shows the checkmark only on the row that matches the stored menu index and hides
                // it on every other row, including recycled ones.
                selected.setVisibility(selectedSortOrder==position ? View.VISIBLE : View.GONE);
                return v;
            }
            @Override
            public Object getItem(int position) {
                return items[position];
            }
            @Override
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public int getCount() {
                // The row count follows the resource array's length, while sortPosition explicitly
                // maps only indices 0 to 5.
                return items.length;
            }
        };
    }
    // Maps the sort menu index to the sort key used by the fragment.
    private int sortPosition(int position) {
        // Example: menu index 2 gives key 6 and index 3 gives key 5. Any index outside 0 to 5,
        // including a negative one, gives 1, the same key as index 0.
        switch(position){
            case 0:
                return 1;
            case 1:
                return 2;
            case 2:
                return 6;
            case 3:
                return 5;
            case 4:
                return 3;
            case 5:
                return 4;
            default:
                return 1;
        }
    }
}
