/*
 * Shows a paged list of prayers and streams the selected reciter's audio for them, either in list
 * order or in random order. GetList fetches page 1, caches the raw response in DatabaseHandler and
 * hands it to setRecordsToList, which fills the shared `list` of string maps behind the adapter;
 * when offline, the cached response is parsed instead. ListScrollListener starts GetMoreList near
 * the bottom of the list, and that task appends each further page to the same `list`. The play,
 * random and completion handlers choose an index in `list` whose `audioKeyName` entry holds a
 * non-empty URL and pass it to playSong. onPrepared highlights the row being played, and
 * clearPlayer resets all playback state. On item click the list is stored as JSON in preferences
 * for MainScreenActivity.
 */
package com.zalrivik.cherisedprayers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.DatabaseHandler;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.io.IOException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import static com.zalrivik.cherisedprayers.utils.NativeUtils.printLog;

/**
 * List of all prayers
 */
public class AllList extends Fragment{

    /**
     * Kept as a field because GetMoreList.onPostExecute writes its `myloading` flag directly,
     * which turns further paging on or off after each page arrives.
     */
    ListScrollListener Listscrolllistener;
    /**
     * Rows behind the adapter, one map per prayer, with keys such as id, name, the language texts,
     * one "rec_<id>" audio URL per reciter and "selected_state" ("Y" or "N"). Every playback index
     * refers into this list.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<>();
    /**
     * Buffer for one extra page, filled on the background thread and appended to `list` only in
     * GetMoreList.onPostExecute.
     */
    ArrayList<HashMap<String, String>> morelist = new ArrayList<>();
    /**
     * Indices already returned by randInt since the last clearPlayer; randInt uses them to avoid
     * repeating a prayer in random mode.
     */
    ArrayList<Integer> randNumbersList = new ArrayList<>();

    ListView listview;
    ListViewAdapter adp;
    TextView norecords;
    private ProgressDialog pd;
    /**
     * Handles kept so onCreateView and onDestroy can cancel a task that is still running.
     */
    private AsyncTask<Void, Void, Boolean> getList, getMoreList;
    /**
     * Page number sent as "Page". It is incremented before each GetMoreList and decremented when
     * that request fails, so the same page is asked for again on the next trigger.
     */
    int page = 1;
    /**
     * A page with fewer rows than this is treated as the last one, and paging stops.
     */
    int LIST_LIMIT = 25;
    /**
     * List size before and after the most recent GetMoreList. The item click compares the two to
     * decide whether the stored "Preflist" needs the rows loaded since.
     */
    int initailSize=0,endSize=0;
    boolean noMoreList;
    /**
     * Language names from the response. For each name a prayer carries, both the name key and its
     * "_l" key are copied into the row.
     */
    ArrayList<String> lanSupported = new ArrayList<>();
    /**
     * Set on each onCreateView, so the paging hint in setMenuVisibility is shown at most once per
     * created view.
     */
    boolean showToat = false;
    SharedPreferences settings;

    DatabaseHandler mDb;

    MediaPlayer mediaPlayer;

    /**
     * Map key of the chosen reciter's URL in each row. It is built from the "sel_rec_ID"
     * preference in onCreateView, so "3" gives "rec_3", which matches the keys setRecordsToList
     * creates for reciter id 3.
     */
    String audioKeyName = "rec_5";
    /**
     * Index in `list` of the row that is playing or buffering. onPrepared highlights and scrolls
     * to it, and the completion listener moves on from it.
     */
    int playCounterPosition;

    ProgressDialog mDialog;
    /**
     * True from playSong until clearPlayer, so that tapping play while a track is active or
     * buffering does nothing.
     */
    boolean playClicked_dontclick_again;

    /**
     * Set only when an incoming call paused the player. When the call ends, this flag decides
     * between resuming and clearing.
     */
    boolean isSongPaused;

    ImageView play_icon;
    ImageView stop_icon;
    ImageView play_random;

    /**
     * Count of randInt calls since the last clearPlayer. Once it passes 10, a duplicate draw is
     * re-rolled once and returned as is.
     */
    int countertemp=0;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it never outlives the views
     * it updates.
     */
    PhoneStateListener callStateListener;

    @Override
    public void onDestroyView() {
        // Unregisters the call listener and releases the player, because both refer to views that
        // are being destroyed here.
        super.onDestroyView();
        ((TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
        printLog("play", "onDestroyView  ");
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        // When the page is swiped out of view while audio plays, playback is stopped and all of
        // its state is reset.
        super.setUserVisibleHint(isVisibleToUser);
        printLog("dow", "Page Visbility "+isVisibleToUser);
        if(!isVisibleToUser) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                clearPlayer();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        showToat = true;
        printLog("vvv", "onCreateView");

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.list_layout, container, false);
        settings = getActivity().getSharedPreferences("GoodsTrackPref", Context.MODE_PRIVATE);

        listview = v.findViewById(R.id.listview);
        Listscrolllistener = new ListScrollListener();
        listview.setOnScrollListener(Listscrolllistener);

        play_icon=v.findViewById(R.id.play_icon);
        stop_icon=v.findViewById(R.id.stop_icon);
        play_random=v.findViewById(R.id.play_random);
        play_random.setTag("N");
        norecords=v.findViewById(R.id.norecords);


        audioKeyName="rec_"+settings.getString("sel_rec_ID","5");
        printLog("dow", "Default audioKeyName "+audioKeyName);
        mDb=new DatabaseHandler(getActivity().getApplicationContext());

        TelephonyManager telephonyManager = ( TelephonyManager ) getActivity().getSystemService( Context.TELEPHONY_SERVICE );
        // Ringing pauses the player and records that it did so. Idle resumes only a player paused
        // that way; any other idle event clears the player entirely.
        callStateListener = new PhoneStateListener() {
            public void onCallStateChanged( int state, String incomingNumber ) {
                // when the phone is ringing
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // The icon changes even when nothing is playing; only the player itself is
                    // guarded against null.
                    play_icon.setImageResource(R.drawable.pause_selected);
                    if(mediaPlayer!=null) {
                        mediaPlayer.pause();
                        isSongPaused=true;
                    }
                }

                // when the call is disconnected
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    play_icon.setImageResource(R.drawable.play_n);
                    if(isSongPaused && mediaPlayer!=null) {
                        mediaPlayer.start();
                        isSongPaused=false;
                    }else {
                        printLog("play", "Idel");
                        clearPlayer();
                    }
                }
            }
        };
        telephonyManager.listen( callStateListener, PhoneStateListener.LISTEN_CALL_STATE);




        stop_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearPlayer();
            }
        });

        play_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // Always starts from row 0. If row 0 has no URL for the current reciter, it scans
                // forward for the first row that has one.
                if(NativeUtils.isDeveiceConnected(getActivity())) {
                    if(!playClicked_dontclick_again && list.size()!=0) {
                        playCounterPosition=0;
                        printLog("play", "song audioKeyName  =  "+audioKeyName);
                        printLog("play", "song Position  =  " + playCounterPosition);
                        printLog("pla", "list Position   =  " + String.valueOf(list.get(playCounterPosition)));
                        if (list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0) {
                            String songUrlVal = list.get(playCounterPosition).get(audioKeyName);
                            playSong(songUrlVal);
                        } else {
                            playCounterPosition++;
                            // The scan stops at the last index, at a row with a non-empty URL, or
                            // at a row lacking the key (which gives null, and playSong turns null
                            // into a toast). Example: rows 0 to 2 empty and row 3 with a URL in a
                            // 4-row list; the index goes to 3 and row 3 plays. With a 1-row list
                            // the index becomes 1 and the toast branch runs.
                            while ((list.size() - 1 > playCounterPosition) && list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() == 0) {
                                playCounterPosition++;
                            }
                            if (list.size() > playCounterPosition) {
                                printLog("play", "n song audioKeyName  =  "+audioKeyName);
                                printLog("play", "n song Position  =  " + playCounterPosition);
                                printLog("pla", "n list Position   =  " + String.valueOf(list.get(playCounterPosition)));

                                String songUrlVal = list.get(playCounterPosition).get(audioKeyName);
                                playSong(songUrlVal);
                            } else {
                                Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }else{
                    Toast.makeText(getActivity(),"No Network Please connect and try again",Toast.LENGTH_SHORT).show();
                }
            }
        });

        play_random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag holds random mode. "N" switches random on and plays a random row; "Y"
                // switches it off and plays row 0.
                if (play_random.getTag().equals("N")) {
                    play_random.setTag("Y");
                    play_random.setImageResource(R.drawable.random_selected);

                    if(!list.isEmpty()){
                        // randInt records this index, so later random picks avoid it until
                        // clearPlayer empties the history.
                        playCounterPosition=randInt(0, list.size() - 1);
                        if(list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length()!=0) {
                            String songUrl = list.get(playCounterPosition).get(audioKeyName);
                            playSong(songUrl);
                        }
                        else{

                            playCounterPosition=randInt(0, list.size() - 1);
                            printLog("play", "ran next Post  =  " + playCounterPosition);
                            // Keeps drawing while NativeUtils.hasSong reports true for the list
                            // and the drawn row's URL is empty.
                            while (NativeUtils.hasSong(list, audioKeyName) && list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() == 0) {
                                playCounterPosition=randInt(0, list.size() - 1);
                                printLog("play", "ran next Post  =  "+playCounterPosition);
                            }
                            if (list.size() > playCounterPosition) {
                                printLog("play", "ran n song audioKeyName  =  "+audioKeyName);
                                printLog("play", "ran n song Position  =  " + playCounterPosition);
                                printLog("pla", "ran n list Position   =  " + String.valueOf(list.get(playCounterPosition)));
                                String songUrlVal = list.get(playCounterPosition).get(audioKeyName);
                                playSong(songUrlVal);
                            } else {
                                Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    // Leaving random mode plays row 0 only if it has a URL; unlike the play
                    // button, it does not scan forward. playSong stops and releases any current
                    // player itself.
                    play_random.setTag("N");
                    playCounterPosition=0;
                    play_random.setImageResource(R.drawable.random);
                    if(!list.isEmpty()) {
                        if(list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length()!=0) {
                            String songUrl = list.get(playCounterPosition).get(audioKeyName);

                            printLog("play", "song Position at oncom  =  " + playCounterPosition);
                            playSong(songUrl);
                        }
                        else{
                            Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        // Stops playback and saves the list to preferences for MainScreenActivity, then passes the
        // clicked position as an extra.
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                clearPlayer();
                Intent i = new Intent(getActivity(), MainScreenActivity.class);

                // If the previous opener was also this screen ("PrefAll"), only rows paged in
                // since are appended to the stored list. Otherwise the whole list replaces it.
                // GetList resets "fromclass" to null, so a fresh load always rewrites the stored
                // list in full.
                String fromWhere=settings.getString("fromclass",null);
                printLog("fff","fromWhere "+fromWhere);
                if(fromWhere!=null) {
                    if (fromWhere.equals("PrefAll")) {
                        if (initailSize < endSize) {
                            printLog("fff","Loaded kore and add that etc");
                            String mystring=settings.getString("Preflist","");

                            ArrayList<HashMap<String, String>> mylist = NativeUtils.convertToArrayList(mystring);

                            printLog("fff","INITIAL size"+mylist.size());
                            printLog("fff","more list size"+morelist.size());

                            printLog("fff"," my list before "+mylist);

                            // Appends the rows the stored list lacks. For example, a stored list
                            // of 25 rows and a current list of 50 appends rows 25 to 49. If the
                            // stored list is already as long, nothing is added.
                            for(int j=mylist.size();j<list.size();j++){
                                mylist.add(list.get(j));
                            }

                            printLog("fff","FINAL size"+mylist.size());
                            printLog("fff"," FINAL list to append "+mylist);

                            settings.edit().putString("Preflist",NativeUtils.convertToJson(mylist).toString()).commit();

                        }
                    } else {
                        printLog("fff","set List for ALL for previous other");
                        settings.edit().putString("Preflist",NativeUtils.convertToJson(list).toString()).commit();
                    }
                } else {
                    printLog("fff","set List for First time ALL ");
                    settings.edit().putString("Preflist",NativeUtils.convertToJson(list).toString()).commit();
                }

                // Marks this screen as the opener, so the next click can take the incremental path
                // above.
                settings.edit().putString("fromclass","PrefAll").commit();

                printLog("fff","pos selected on ALL List "+String.valueOf(list.get(position)));
                i.putExtra("position",position);
                startActivity(i);
            }
        });

        if(NativeUtils.isDeveiceConnected(getActivity())) {
            // Cancels any earlier load first, so two loads cannot both clear and refill `list`.
            if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
                getList.cancel(true);
            }
            getList = new GetList().execute();
        }else{
            // Offline path: the last response stored by GetList.onPostExecute is parsed exactly as
            // a fresh one would be.
            String response=mDb.getAll();
            printLog("ddd","response "+response);
            list.clear();
            setRecordsToList(response);
        }

        return v;
    }


    /**
     * Chooses the next track when one finishes. Random mode draws through randInt and re-draws
     * over empty URLs. Sequential mode advances and skips empty rows, and wraps to row 0 after the
     * last row.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion( MediaPlayer mp )
        {
            if(play_random!=null) {
                if (play_random.getTag().equals("Y")) {
                    playCounterPosition = randInt(0, list.size() - 1);
                    if (list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0) {
                        String songUrl = list.get(playCounterPosition).get(audioKeyName);
                        printLog("ran", "song Position at oncom  =  " + playCounterPosition);
                        printLog("play", "rand song audioKeyName  =  " + audioKeyName);
                        printLog("play", "rand song Position  =  " + playCounterPosition);
                        printLog("pla", "rand list Position   =  " + String.valueOf(list.get(playCounterPosition)));
                        playSong(songUrl);
                    } else {
                        playCounterPosition = randInt(0, list.size() - 1);
                        printLog("play", "ran Next pos " + playCounterPosition);
                        while (NativeUtils.hasSong(list, audioKeyName) && list.get(playCounterPosition)
                                .containsKey(audioKeyName) && list.get(playCounterPosition)
                                .get(audioKeyName).length() == 0) {
                            playCounterPosition = randInt(0, list.size() - 1);
                            printLog("play", "ran Next pos " + playCounterPosition);
                        }
                        printLog("play", "ran Out of While  pos " + playCounterPosition);
                        if (list.size() > playCounterPosition) {
                            printLog("play", "ran For Play ");
                            printLog("play", "ran n song audioKeyName  =  " + audioKeyName);
                            printLog("play", "ran n song Position  =  " + playCounterPosition);
                            printLog("pla", "ran n list Position   =  " + String.valueOf(list.get(playCounterPosition)));
                            String songUrlVal = list.get(playCounterPosition).get(audioKeyName);
                            playSong(songUrlVal);
                        } else {
                            printLog("play", "ran For Toast ");
                            Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    // Example: a 5-row list at index 4 wraps to 0. Row 0 is then played without a
                    // URL check; an empty or null URL makes playSong show a toast and clear the
                    // player. Rows appended by paging are reached in order, because the bound is
                    // read from the current list size.
                    if (playCounterPosition < list.size() - 1) {
                        playCounterPosition++;
                        if (list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0) {
                            String songUrl = list.get(playCounterPosition).get(audioKeyName);
                            printLog("play", "song Position at onCom =  " + playCounterPosition);
                            playSong(songUrl);
                        } else {
                            printLog("play", "Next pos " + playCounterPosition);
                            while ((list.size() - 1 > playCounterPosition) && list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() == 0) {
                                playCounterPosition++;
                                printLog("play", "Next pos " + playCounterPosition);
                            }
                            printLog("play", "Out of While  pos " + playCounterPosition);
                            if (list.size() > playCounterPosition) {
                                printLog("play", "For Play ");
                                printLog("play", "n song audioKeyName  =  " + audioKeyName);
                                printLog("play", "n song Position  =  " + playCounterPosition);
                                printLog("pla", "n list Position   =  " + String.valueOf(list.get(playCounterPosition)));
                                String songUrlVal = list.get(playCounterPosition).get(audioKeyName);
                                playSong(songUrlVal);
                            } else {
                                printLog("play", "For Toast ");
                                Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        playCounterPosition = 0;
                        String songUrl = list.get(playCounterPosition).get(audioKeyName);
                        printLog("play", "song Position at onCom =  " + playCounterPosition);
                        playSong(songUrl);

                    }
                }

            }
        }
    };

    /**
     * Returns an index in [min, max], avoiding those in randNumbersList. The first draw is
     * recorded. A duplicate is re-rolled once and returned unrecorded if countertemp is over 10 or
     * every index of `list` is already recorded; otherwise it draws until it finds an unrecorded
     * value and records that. Example: a 3-row list with {0, 1, 2} recorded returns the re-roll at
     * once. countertemp is not incremented on the early returns.
     */
    public int randInt(int min, int max) {

        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();

        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;

        if (randNumbersList.size()==0) {
            randNumbersList.add(randomNum);
        }else if(randNumbersList.contains(randomNum)) {
            printLog("ran", "duplicate  number "+randomNum);
            // This single re-roll is what the two early returns hand back, so it may still repeat
            // an index.
            randomNum = rand.nextInt((max - min) + 1) + min;
            printLog("ran", "So new Selected "+randomNum);
            if (countertemp>10) {
                printLog("ran", "countertemp Reached "+countertemp+" return "+randomNum);
                return randomNum;
            }else if(randNumbersList.size()==list.size()){
                printLog("ran", "ALL PLAYED random stored size "+randNumbersList.size()+" Whole list size "+list.size());
                return randomNum;
            }

            // Draws repeatedly until the value is not in the history; only then is it recorded.
            while (containsRandom(randomNum)){
                randomNum = rand.nextInt((max - min) + 1) + min;
                printLog("ran", "Run loop "+randomNum);
            }

            randNumbersList.add(randomNum);
            printLog("ran", "Add new ran number to list "+randNumbersList.size());

        } else{
            randNumbersList.add(randomNum);
        }
        countertemp++;
        printLog("ran", "Final selected number "+randomNum);
        return randomNum;
    }


    private boolean containsRandom(int ran){
        return  randNumbersList.contains(ran);

    }

    /**
     * Runs once the stream is buffered. It dismisses the buffering dialog, starts playback, and
     * marks only the current row "Y" so the adapter highlights it. It relies on playSong having
     * created mDialog before prepareAsync.
     */
    private MediaPlayer.OnPreparedListener onPlayerReadyToStartListener = new MediaPlayer.OnPreparedListener()
    {
        public void onPrepared( MediaPlayer mp )
        {
            printLog("play", "onPrepared");
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mp.start();

            for (int i=0; i<list.size();i++)
            {
                list.get(i).put("selected_state","N");
            }
            list.get(playCounterPosition).put("selected_state","Y");

            adp.notifyDataSetChanged();

            // Brings the playing row into view, which matters when random or wrap-around picks a
            // row far from the visible part of the list.
            listview.smoothScrollToPosition(playCounterPosition);
        }
    };

    /**
     * A null or empty URL is treated as "no audio for this reciter": it shows a toast and resets
     * the player. Otherwise the previous dialog and player are torn down and a fresh player is
     * prepared asynchronously, with playback starting in onPrepared.
     */
    private void playSong(String songUrlVal) {

        if(songUrlVal==null || songUrlVal.length()==0){
            Toast.makeText(getActivity(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
            clearPlayer();
        }else {


            printLog("play", "songUrlVal  =  " + songUrlVal);
            try {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }

                mDialog = new ProgressDialog(getActivity());
                mDialog.setMessage("Buffering...");
                mDialog.show();

                // Set before buffering starts, so a second tap on play during buffering is
                // ignored.
                playClicked_dontclick_again = true;
                play_icon.setImageResource(R.drawable.play_selected);
                stop_icon.setImageResource(R.drawable.stop_n);


                mDialog.setCancelable(true);

                printLog("play", "song URL =  " + songUrlVal);

                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(songUrlVal);
                mediaPlayer.prepareAsync();

                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.setOnPreparedListener(onPlayerReadyToStartListener);

                // Any playback error resets the whole player state, the same as pressing stop.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        printLog("play", "what " + what);
                        clearPlayer();
                        return false;
                    }
                });

            } catch (IOException e) {
                // setDataSource can throw IOException; the player is then reset instead of being
                // left half set up.
                e.printStackTrace();
                clearPlayer();
            }
        }
    }

    /**
     * Resets all playback state: row highlights, random history and counter, the buffering dialog,
     * the player, the play-guard flag, random mode and the icons. It is used by stop, call idle,
     * page hide, errors and row clicks.
     */
    private void clearPlayer() {
        for (int i=0; i<list.size();i++)
        {
            list.get(i).put("selected_state","N");
        }
        if(adp!=null){
            adp.notifyDataSetChanged();
        }
        // Clearing the history here means a new random session may pick any row again.
        randNumbersList.clear();
        countertemp=0;
        printLog("play", "Clear player No ");
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();

        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = null;
        playClicked_dontclick_again = false;

        play_random.setTag("N");
        play_random.setImageResource(R.drawable.random);
        play_icon.setImageResource(R.drawable.play_n);
        stop_icon.setImageResource(R.drawable.stop_n);

    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);

        // The first time the page shows after view creation, it gives the paging hint, but only
        // when more than 20 rows are loaded.
        if(menuVisible && showToat){
            showToat =false;
            if(list.size() >20)
            Toast.makeText(getActivity(),"Prayers are loaded in groups of 25, please scroll up to load the next group", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Loads page 1. onPreExecute resets the list, page, languages and "fromclass" before the
     * request. doInBackground posts the page and device id. onPostExecute caches and parses the
     * response.
     */
    public class GetList extends AsyncTask <Void, Void, Boolean> {

        String regResponse;
        ArrayList<String> recIds = new ArrayList<>();


        @Override
        protected void onPreExecute() {
            list.clear();
            page = 1;
            lanSupported.clear();
            norecords.setVisibility(View.GONE);
            // A null "fromclass" makes the next row click store the whole freshly loaded list
            // rather than append to an older one.
            settings.edit().putString("fromclass",null).commit();

            pd = new ProgressDialog(getActivity());
            pd.setMessage("Loading..");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean result;

            try {
                ArrayList<String> keys = new ArrayList<>();
                ArrayList<String> values = new ArrayList<>();

                keys.add("Page");
                values.add(String.valueOf(page));

                keys.add("device_id");
                values.add(NativeUtils.getAndroidID(getActivity().getApplicationContext()));
                PostDataHelper pdata = new PostDataHelper(keys, values, getActivity());

                // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so this null
                // never reaches the `if(result)` unboxing.
                if (isCancelled()) {
                    return null;
                }

                regResponse = pdata.postData("http://www.prayer-service.example/cpapp/all");
                printLog("res", "res " + regResponse);



                // Only a null response counts as failure; malformed JSON is reported later by
                // setRecordsToList.
                if (regResponse != null ) {

                    result = true;
                }
                else {
                    result = false;
                }
            } catch (Exception e) {
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if(pd!=null && pd.isShowing()){
                pd.dismiss();
            }
            printLog("play", "result " + result);

            if(result){
                // The raw response is cached before parsing, so the offline path in onCreateView
                // can parse it the same way later.
                mDb.insertAll(regResponse);
                setRecordsToList(regResponse);
            }
            if(!result){
                norecords.setVisibility(View.VISIBLE);
            }


        }

    }

    /**
     * Parses a full response and appends one map per prayer to `list`; callers clear `list` first.
     * It also stores the raw response and two settings values in preferences, then sets a new
     * adapter or shows the empty label. A JSONException stops parsing, but rows added before it
     * are kept.
     */
    private void setRecordsToList(String regResponse) {

        ArrayList<String> recIds = new ArrayList<>();
        try {
            JSONObject resObj = new JSONObject(regResponse);
            settings.edit().putString("language", regResponse).commit();

            JSONArray lanarray = resObj.getJSONArray("language");

            for (int i = 0; i < lanarray.length(); i++) {
                lanSupported.add(lanarray.getJSONObject(i).getString("name"));
            }

            // Reciters are optional; without them, rows carry no "rec_" keys and every play
            // attempt ends in the "No Song" toast.
            JSONArray rectarray = resObj.optJSONArray("reciter");

            printLog("dow", "rectarray " + rectarray);
            if (rectarray != null) {
                for (int i = 0; i < rectarray.length(); i++) {
                    recIds.add(rectarray.getJSONObject(i).getString("id"));
                }
            }

            settings.edit().putString("store_count",resObj.getString("store_limit")).commit();
            settings.edit().putString("prayer_content",resObj.getString("prayer_content")).commit();

            JSONArray array = resObj.getJSONArray("prayers");
            HashMap<String, String> map = new HashMap<String, String>();
            for (int i = 0; i < array.length(); i++) {

                map = new HashMap<String, String>();

                map.put("id", array.getJSONObject(i).getString("id"));
                map.put("name", array.getJSONObject(i).getString("name"));
                map.put("audio", array.getJSONObject(i).getString("audio"));
                map.put("audio_name", array.getJSONObject(i).getString("audio_name"));
                map.put("Arabic", array.getJSONObject(i).getString("Arabic"));
                map.put("Arabic_l", array.getJSONObject(i).getString("Arabic_l"));
                // Every row starts unhighlighted; onPrepared and clearPlayer later rewrite this
                // key.
                map.put("selected_state","N");

                for (int j = 0; j < lanSupported.size(); j++) {
                    if (array.getJSONObject(i).has(lanSupported.get(j))) {
                        map.put(lanSupported.get(j), array.getJSONObject(i).getString(lanSupported.get(j)));
                        // A language key present without its "_l" counterpart throws here, which
                        // ends parsing for the remaining prayers.
                        map.put(lanSupported.get(j) + "_l", array.getJSONObject(i).getString(lanSupported.get(j) + "_l"));
                    }
                }

                map.put("favorite", array.getJSONObject(i).getString("favorite"));
                map.put("about", array.getJSONObject(i).getString("about"));

                // Each reciter gets a key even without audio: an empty string marks "no audio",
                // and the playback scans test it with length() == 0.
                for (int k = 0; k < recIds.size(); k++) {
                    if (array.getJSONObject(i).has("rec_" + recIds.get(k))) {
                        map.put("rec_" + recIds.get(k), array.getJSONObject(i).getString("rec_" + recIds.get(k)));

                    } else {
                        map.put("rec_" + recIds.get(k), "");
                    }
                }

                if(array.getJSONObject(i).has("arabic_image")) {
                    map.put("arabic_image", array.getJSONObject(i).getString("arabic_image"));
                    if (array.getJSONObject(i).has("img_height")) {
                        map.put("img_height", array.getJSONObject(i).getString("img_height"));
                    }
                }

                list.add(map);

            }
        } catch (Exception e) {
            printLog("fff", "error " + e.getMessage());
        }
        printLog("play","aLL list size "+list.size());
        if(!list.isEmpty()){
            printLog("ran", "select "+audioKeyName);
            // A new adapter is created for each full load; GetMoreList only notifies this one, so
            // it must exist before paging.
            adp = new ListViewAdapter(getContext(), list);
            listview.setAdapter(adp);
        }else{
            norecords.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts GetMoreList when the user nears the bottom of the list. myloading set to true blocks
     * requests; its initial true value stops the first layout passes from triggering one.
     */
    public class ListScrollListener implements AbsListView.OnScrollListener {

        private int myvisibleThreshold = 1;
        private boolean myloading = true;
        /**
         * Counts the page requests made. While it is 0, scroll states drive myloading; after the
         * first request, only GetMoreList.onPostExecute changes myloading.
         */
        private int mystopOverLoading = 0;


        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Before any page is requested, paging is allowed only while the user is actively
            // scrolling, not while idle.
            if (mystopOverLoading == 0) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    myloading = true;
                } else {
                    myloading = false;
                }

            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            printLog("fff","get more "+myloading);
            printLog("fff","get more "+(totalItemCount-visibleItemCount));
            printLog("fff","get more "+(myvisibleThreshold+firstVisibleItem));

            // Fires when the user is within one row of the end. Example: 25 items, 8 visible,
            // first visible 16 gives 25 - 8 = 17 and 1 + 16 = 17, so page 2 is requested.
            if (totalItemCount > 0 && !myloading && totalItemCount - visibleItemCount <= myvisibleThreshold + firstVisibleItem) {
                mystopOverLoading++;

                page=page+1;
                printLog("fff", "get more list");
                getMoreList = new GetMoreList().execute();

                // Blocks further triggers until this page's result arrives; onPostExecute then
                // sets the flag from noMoreList.
                myloading = true;
            }

        }
    }

    /**
     * Fetches page `page` in the background into morelist, then appends it to `list` on the main
     * thread. It records the list sizes before and after for the item click, and sets noMoreList
     * to decide whether paging continues.
     */
    public class GetMoreList extends AsyncTask <Void, Void, Boolean> {

        String response;

        Date startDate;
        Date endDate;
        int responseCnt=0;
        ArrayList<String> recIds = new ArrayList<>();
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            morelist.clear();

        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean result;
            int start,end;

            try {

                start=list.size();
                // Captured before the request, so the item-click handler can tell which rows
                // arrived with this page.
                initailSize = list.size();


                ArrayList<String> keys =new ArrayList<>();
                ArrayList<String> values =new ArrayList<>();

                keys.add("Page");
                values.add(String.valueOf(page));

                PostDataHelper pdata = new PostDataHelper(keys, values,getActivity());


                if (isCancelled()) {
                    return null;
                }

                response = pdata.postData("http://www.prayer-service.example/cpapp/all");

                if (response != null) {

                    JSONObject jsonObject = new JSONObject(response);

                    JSONArray lanarray =jsonObject.getJSONArray("language");

                    for (int i=0; i<lanarray.length();i++) {
                        lanSupported.add(lanarray.getJSONObject(i).getString("name"));
                    }

                    JSONArray rectarray=jsonObject.optJSONArray("reciter");

                    printLog("dow","rectarray "+rectarray);


                    if(rectarray!=null){
                        if(rectarray.length()!=0) {
                            printLog("dow", "saved Id " + rectarray.getJSONObject(0).getString("id"));
                        }

                        for (int i=0; i<rectarray.length();i++) {
                            recIds.add(rectarray.getJSONObject(i).getString("id"));
                        }
                    }

                    JSONArray array = jsonObject.getJSONArray("prayers");

                    HashMap<String, String> map=new HashMap<String, String>();

                    for (int i = 0; i < array.length(); i++) {

                        map= new HashMap<String, String>();

                        map.put("id", array.getJSONObject(i).getString("id"));
                        map.put("name", array.getJSONObject(i).getString("name"));
                        map.put("audio", array.getJSONObject(i).getString("audio"));
                        map.put("audio_name", array.getJSONObject(i).getString("audio_name"));
                        map.put("Arabic", array.getJSONObject(i).getString("Arabic"));
                        map.put("Arabic_l", array.getJSONObject(i).getString("Arabic_l"));
                        map.put("selected_state","N");

                        for (int j = 0; j < lanSupported.size(); j++) {
                            if(array.getJSONObject(i).has(lanSupported.get(j))) {
                                map.put(lanSupported.get(j), array.getJSONObject(i).getString(lanSupported.get(j)));
                                map.put(lanSupported.get(j)+"_l", array.getJSONObject(i).getString(lanSupported.get(j)+"_l"));
                            }
                        }

                        for (int k=0; k<recIds.size() ;k++){

                            if(array.getJSONObject(i).has("rec_"+recIds.get(k))){

                                map.put("rec_"+recIds.get(k), array.getJSONObject(i).getString("rec_"+recIds.get(k)));

                            }else {
                                map.put("rec_"+recIds.get(k), "");
                            }
                        }


                        map.put("favorite", array.getJSONObject(i).getString("favorite"));
                        map.put("about", array.getJSONObject(i).getString("about"));

                        if(array.getJSONObject(i).has("arabic_image")) {
                            map.put("arabic_image", array.getJSONObject(i).getString("arabic_image"));
                            if (array.getJSONObject(i).has("img_height")) {
                                map.put("img_height", array.getJSONObject(i).getString("img_height"));
                            }
                        }

                        morelist.add(map);
                    }


                    // Example: start 25 with a full 25-row page gives end 50 and paging continues.
                    // A 10-row page gives end 35 and sets noMoreList, so no later scroll requests
                    // another page.
                    end=start+morelist.size();
                    endSize=end;
                    if( ((end-start) < LIST_LIMIT)){
                        noMoreList=true;
                    }else {
                        noMoreList=false;
                    }
                    return true;
                } else {

                    // A null response or any parse exception returns false, and morelist, even if
                    // partly filled, is not appended.
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                // Appending on the main thread keeps the adapter's list from changing during a
                // layout pass.
                list.addAll(morelist);
                adp.notifyDataSetChanged();
                if(noMoreList){
                    Listscrolllistener.myloading=true;
                }else {
                    Listscrolllistener.myloading=false;
                }
            }else {
                // Rolls back the increment made in onScroll and re-enables paging, so the same
                // page is requested again on the next trigger.
                page=page-1;
                Listscrolllistener.myloading=false;
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops pending loads so their onPostExecute does not touch views of a destroyed fragment.
        if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
            getList.cancel(true);
        }
        if (getMoreList != null && getMoreList.getStatus() != AsyncTask.Status.FINISHED) {
            getMoreList.cancel(true);
        }
        if(pd != null && pd.isShowing()){
            pd.dismiss();
        }
    }
}
