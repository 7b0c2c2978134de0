/*
 * Loads the prayer list the server returns for this device's id and plays each entry's audio for
 * the reciter chosen in settings, either in order or at random. GetList posts the device id,
 * stores several reply fields in preferences, turns each prayer into a string map in list and
 * binds the adapter. The play, random and stop controls, the completion listener and the
 * call-state listener all share list, playCounterPosition and the single mediaPlayer field.
 * playSong replaces any current player, onPrepared highlights the playing row through its
 * selected_state value, and clearPlayer undoes all of this. Tapping a row saves the list to
 * preferences and opens MainScreenActivity at that position.
 */
package com.zalrivik.cherisedprayers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrivik.cherisedprayers.musiclist.MainScreenActivity;
import com.zalrivik.cherisedprayers.utils.NativeUtils;
import com.zalrivik.cherisedprayers.utils.PostDataHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state lives in fields shared by the anonymous listeners, the GetList task and the player
 * callbacks; everything runs on the main thread except GetList.doInBackground, which touches only
 * its own locals and regResponse.
 */
public class FavoriteList extends Activity{
    ListView listview;
    ProgressDialog mDialog;
    SharedPreferences settings;
    MediaPlayer mediaPlayer;
    TextView title,norecords;
    /**
     * Filled only by GetList.onPostExecute, after onPreExecute empties it; keys include id, name,
     * language texts, one rec_<id> key per reciter in the reply, and selected_state, which is Y
     * only on the row onPrepared last marked.
     */
    ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
    ListViewAdapter adp;
    ImageView play_icon, stop_icon;
    LinearLayout bottom_strip;
    ArrayList<String> lanSupported = new ArrayList<String>();
    /**
     * Overwritten in onCreate before GetList runs; entries hold a reciter's URL under this key, so
     * a missing key gives null and an empty value means that prayer has no audio for the reciter.
     */
    String audioKeyName = "rec_5";
    private ProgressDialog pd;
    private AsyncTask<Void, Void, Boolean> getList;
    /**
     * Set by playSong once a player is being prepared and cleared by clearPlayer; only the play
     * button checks it, so a second tap while a song is loaded does nothing, while the random
     * toggle, completion listener and row taps are not blocked by it.
     */
    boolean playClicked_dontclick_again;
    /**
     * Index into list of the entry being or about to be played; every handler sets it before
     * calling playSong, because onPrepared reads it to highlight and scroll to that row.
     */
    int playCounterPosition;
    /**
     * isSongPaused is set only when a ringing call paused a player, so the next idle state resumes
     * that player instead of clearing it.
     */
    boolean listClicked, isSongPaused;
    /**
     * Its tag holds the random mode, Y while on and N otherwise; onCompletion reads it to choose
     * the next entry and clearPlayer resets it to N.
     */
    ImageView play_random;
    PhoneStateListener callStateListener;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list_layout_with_header);
        title = (TextView) findViewById(R.id.title);
        title.setText("Favorites");
        norecords = (TextView) findViewById(R.id.norecords);
        // These preferences are read for the chosen reciter and fromclass, and written with the
        // server reply fields and the list saved on a row tap.
        settings = getSharedPreferences(
                "GoodsTrackPref", MODE_PRIVATE);
        listview = (ListView) findViewById(R.id.listview);
        if (getList != null && getList.getStatus() != AsyncTask.Status.FINISHED) {
            getList.cancel(true);
        }
        bottom_strip = (LinearLayout) findViewById(R.id.bottom_strip);
        play_icon = (ImageView) findViewById(R.id.play_icon);
        stop_icon = (ImageView) findViewById(R.id.stop_icon);
        play_random = (ImageView) findViewById(R.id.play_random);
        play_random.setTag("N");
        // Matches the keys GetList builds as "rec_" + reciter id; with no stored selection this
        // is "rec_5".
        audioKeyName = "rec_" + settings.getString("sel_rec_ID", "5");
        // GetList runs once per onCreate; until its onPostExecute fills list, the play controls
        // find it empty and do nothing.
        getList = new GetList().execute();
        findViewById(R.id.backarrow).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View buttonView) {
                        // The player is stopped and released before leaving so audio does not keep
                        // playing after the screen closes.
                        clearPlayer();
                        Intent i = new Intent(FavoriteList.this, MainActivity.class);
                        // NEW_TASK with CLEAR_TASK starts MainActivity as the root of a fresh
                        // task, dropping this screen and any others beneath it.
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        finish();
                    }
                });

        stop_icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stop also turns random mode off, because clearPlayer resets the random toggle.
                clearPlayer();

            }
        });
        play_icon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    // The network is checked only here; the random toggle and the completion
                    // listener reach playSong without this check.
                    if (NativeUtils.isDeveiceConnected(getApplicationContext())) {
                        if (playClicked_dontclick_again == false) {
                            if (list.size() != 0) {
                                // Play always starts from the first entry: a URL at index 0 plays
                                // at once, otherwise the search below looks for a later entry with
                                // audio.
                                playCounterPosition = 0;
                                NativeUtils.printLog("play", "song audioKeyName  =  " + audioKeyName);
                                NativeUtils.printLog("play", "song Position  =  " + playCounterPosition);
                                NativeUtils.printLog("pla", "list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                                if (list.get(Integer.parseInt(String.valueOf(playCounterPosition)))
                                        .containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0) {
                                    String songUrlVal = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                                    playSong(songUrlVal);
                                }
                                else {
                                    playCounterPosition = playCounterPosition + 1;
                                    // Skips entries that hold the key with an empty value. Example
                                    // with three entries where 0 and 1 are empty and 2 has a URL:
                                    // the position becomes 1, the loop moves it to 2, stops
                                    // because 2 is not below 2, and index 2 plays. An entry
                                    // without the key ends the loop at once.
                                    while (list.size() - 1 > playCounterPosition && list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() == 0) {
                                        playCounterPosition = playCounterPosition + 1;
                                    }
                                    // The stop point plays, the last index included; an empty
                                    // one shows playSong's toast.
                                    if (list.size() > playCounterPosition) {
                                        NativeUtils.printLog("play", "n song audioKeyName  =  " + audioKeyName);
                                        NativeUtils.printLog("play", "n song Position  =  " + playCounterPosition);
                                        NativeUtils.printLog("pla", "n list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                                        String songUrlVal = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                                        playSong(songUrlVal);
                                    }
                                    else
                                    {
                                        // Reached only when the list has a single entry without
                                        // audio: the position becomes 1, the loop does not run,
                                        // and 1 is not below a size of 1.
                                        Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }

                    } else {

                        Toast.makeText(getApplicationContext(), "No Network Please connect and try again", Toast.LENGTH_SHORT).show();
                    }
            }

        });

        play_random.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switching random mode on picks a random start and plays it; switching it off
                // restarts sequential play from index 0.
                if (play_random.getTag().equals("N")) {
                    // If the chosen entry then has no URL, playSong calls clearPlayer, which sets
                    // the tag back to N, so random mode ends along with the toast.
                    play_random.setTag("Y");
                    play_random.setImageResource(R.drawable.random_selected);
                    if (!list.isEmpty()) {
                        // randInt also records this index, so later random picks avoid it while
                        // unused indices remain.
                        playCounterPosition = randInt(0, list.size() - 1);
                        if (list.get(Integer.parseInt(String.valueOf(playCounterPosition)))
                                .containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0)  {
                            String songUrl = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                            playSong(songUrl);
                        }
                        else {

                            // A fresh draw is taken before the retry loop; each further draw also
                            // goes through randInt and its history.
                            playCounterPosition = randInt(0, list.size() - 1);
                            NativeUtils.printLog("play", "ran next Post  =  " + playCounterPosition);
                            // Draws continue while NativeUtils.hasSong reports true for this list
                            // and key and the drawn entry's URL is empty; an entry missing the key
                            // ends the loop, and playSong then shows its toast.
                            while (NativeUtils.hasSong(list, audioKeyName) && list.get(playCounterPosition).containsKey(audioKeyName)
                                    && list.get(playCounterPosition).get(audioKeyName).length() == 0) {
                                playCounterPosition = randInt(0, list.size() - 1);
                                NativeUtils.printLog("play", "ran next Post  =  " + playCounterPosition);
                            }
                            if (list.size()>playCounterPosition) {
                                NativeUtils.printLog("play", "ran n song audioKeyName  =  " + audioKeyName);
                                NativeUtils.printLog("play", "ran n song Position  =  " + playCounterPosition);
                                NativeUtils.printLog("pla", "ran n list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                                String songUrlVal = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                                playSong(songUrlVal);
                            } else {
                                Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                } else {
                    play_random.setTag("N");
                    // Turning random off resets the position to the start; unlike the play button
                    // it does not skip empty entries, and when index 0 has no audio it only shows
                    // the toast and leaves any current player running.
                    playCounterPosition =0;
                    play_random.setImageResource(R.drawable.random);
                    if (!list.isEmpty()) {
                        if (list.get(Integer.parseInt(String.valueOf(playCounterPosition))).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0) {
                            String songUrl = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                            NativeUtils.printLog("play", "song Position at oncom  =  " +  playCounterPosition);
                            playSong(songUrl);
                        } else {
                                Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });

        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A ringing call pauses a current player and remembers that; the following idle state
        // resumes it. An idle state with nothing paused, such as after an outgoing call or a ring
        // with no player, stops and clears playback instead.
        callStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {

                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    // The pause icon is shown on ringing even when no player exists.
                    play_icon.setImageResource(R.drawable.pause_selected);
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        isSongPaused = true;
                    }
                }
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    play_icon.setImageResource(R.drawable.play_n);
                    if (isSongPaused && mediaPlayer != null) {
                        mediaPlayer.start();
                        isSongPaused = false;
                    } else {
                        NativeUtils.printLog("play", "Idel");
                        clearPlayer();
                    }
                }
            }
        };
        // Registered here and removed in onDestroy; without the removal the listener would go on
        // receiving call states for a destroyed activity.
        telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // A tap stops playback before leaving, so the opened screen starts with no player
                // from this one.
                if(!list.isEmpty()) {
                    clearPlayer();
                    Intent i = new Intent(FavoriteList.this,
                            MainScreenActivity.class);

                    // The list is stored as JSON under Preflist when no fromclass is stored or
                    // when it names another source. It is kept as is when this screen was already
                    // the last source, so a later tap here reuses the list saved the first time.
                    String fromWhere = settings.getString("fromclass", null);
                    NativeUtils.printLog("fff", "fromWhere " + fromWhere);
                    if (fromWhere != null) {
                        if (!fromWhere.equals("PrefFav")) {
                            NativeUtils.printLog("fff", "set List for ALL for previous other");
                            settings.edit().putString("Preflist", NativeUtils.convertToJson(list).toString()).commit();
                        }
                    } else
                    {
                        NativeUtils.printLog("fff", "set List for First time ALL ");
                        settings.edit().putString("Preflist", NativeUtils.convertToJson(list).toString()).commit();
                    }
                    // Marks this screen as the source, so the next tap here skips rewriting
                    // Preflist.
                    settings.edit().putString("fromclass", "PrefFav").commit();
                    NativeUtils.printLog("fff", "pos selected on ALL List " + String.valueOf(list.get(position)));
                    NativeUtils.printLog("ttt", "pos selected on ALL List " + String.valueOf(position));
                    i.putExtra("position", position);
                    startActivity(i);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Only the call-state listener is removed here; the player is released by clearPlayer on
        // the back, stop and row-tap paths, not in onDestroy.
        super.onDestroy();
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity first; clearPlayer and the MainActivity
        // restart still run afterwards in the same call.
        super.onBackPressed();
        clearPlayer();
        Intent i = new Intent(FavoriteList.this,
                MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();

    }

    /**
     * onPreExecute resets the screen on the main thread, doInBackground only posts the request,
     * and onPostExecute parses the reply and binds the adapter back on the main thread.
     */
    public class GetList extends AsyncTask<Void, Void, Boolean> {

        String regResponse;
        /**
         * Reciter ids from the reply, used to give every prayer map one rec_<id> key.
         */
        ArrayList<String> recIds = new ArrayList<String>();

        @Override
        protected void onPreExecute() {
            // Emptying list first keeps a rerun from appending to the old entries.
            list.clear();
            norecords.setVisibility(View.GONE);
            pd = new ProgressDialog(FavoriteList.this);
            pd.setMessage("Loading..");
            pd.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> values = new ArrayList<String>();
                // A cancelled task returns early; AsyncTask then calls onCancelled instead of
                // onPostExecute, so this null result never reaches the Boolean check there.
                if (isCancelled()) {
                    return null;
                }
                // Keys and values are added in pairs so both lists stay the same length and order.
                keys.add("device_id");
                values.add(NativeUtils.getAndroidID(getApplicationContext()));
                keys.add("view");
                values.add("1");
                regResponse = new PostDataHelper(keys, values, getApplicationContext()).postData("http://www.prayers-app.example/cpapp/favorite");
                // A null response means the post failed. onPostExecute then dismisses the dialog
                // and shows the "no records" text.
                if (regResponse != null) {

                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                // Any exception in the post counts as a failed load.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pd != null && pd.isShowing())
                pd.dismiss();
            if (result) {
                try {
                    JSONObject resObj = new JSONObject(regResponse);
                    // The whole raw reply is kept under the language preference, not just its
                    // language array.
                    settings.edit().putString("language", regResponse).commit();
                    JSONArray lanarray = resObj.getJSONArray("language");
                    // lanSupported is an activity field, so names from this reply are appended to
                    // any already there.
                    for (int i = 0; i < lanarray.length(); i++) {
                        lanSupported.add(lanarray.getJSONObject(i).getString("name"));
                    }

                    // The reciter array is optional; without it no rec_ keys are made,
                    // audioKeyName is missing from every entry, and every play path ends at
                    // playSong's toast.
                    JSONArray rectarray = resObj.optJSONArray("reciter");
                    if (rectarray != null) {
                    for (int i = 0; i < rectarray.length(); i++) {
                        recIds.add(rectarray.getJSONObject(i).getString("id"));
                    }
                }
                    // getString throws when store_limit or prayer_content is absent; the catch
                    // below swallows that, and since it happens before the prayers loop, list
                    // stays empty.
                    settings.edit().putString("store_count", resObj.getString("store_limit")).commit();
                    settings.edit().putString("prayer_content", resObj.getString("prayer_content")).commit();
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
                        // Only languages named in the reply are copied. When a prayer has a
                        // language text but no matching _l field, getString throws and the catch
                        // ends parsing, keeping only the prayers added before it.
                        for (int j = 0; j < lanSupported.size(); j++) {
                            if (array.getJSONObject(i).has(lanSupported.get(j))) {
                                map.put(lanSupported.get(j), array.getJSONObject(i).getString(lanSupported.get(j)));
                                map.put(lanSupported.get(j) + "_l", array.getJSONObject(i).getString(lanSupported.get(j) + "_l"));
                            }
                        }
                        // Every reciter id gets a key, empty when the prayer has no audio for it.
                        // Example with ids 5 and 7 and a prayer holding only rec_5: rec_7 is
                        // stored as "", so for any listed reciter containsKey is true and the play
                        // loops judge entries by the empty string.
                        for (int k = 0; k < recIds.size(); k++) {
                            if (array.getJSONObject(i).has("rec_" + recIds.get(k))) {
                                map.put("rec_" + recIds.get(k), array.getJSONObject(i).getString("rec_" + recIds.get(k)));
                            } else {
                                map.put("rec_"+recIds.get(k), "");
                            }
                        }
                        map.put("about", array.getJSONObject(i).getString("about"));
                        map.put("favorite", array.getJSONObject(i).getString("favorite"));
                        // Every row starts unselected; onPrepared and clearPlayer change it later.
                        map.put("selected_state", "N");
                        if (array.getJSONObject(i).has("arabic_image")) {
                            map.put("arabic_image", array.getJSONObject(i).getString("arabic_image"));
                            if (array.getJSONObject(i).has("img_height"))
                                map.put("img_height", array.getJSONObject(i).getString("img_height"));
                        }
                        list.add(map);
                    }

                } catch (Exception e) {
                }
                NativeUtils.printLog("vvv", "list" + list);
                // An empty list, whether from the reply or from a parse failure, hides the player
                // strip and shows the no-items text.
                if (!list.isEmpty()) {
                    bottom_strip.setVisibility(View.VISIBLE);
                    adp = new ListViewAdapter(FavoriteList.this, list);
                    listview.setAdapter(adp);
                } else {
                    bottom_strip.setVisibility(View.GONE);
                    norecords.setText("No favorite items");
                    norecords.setVisibility(View.VISIBLE);
                }
            } else {
                // On a failed request the message shows with the layout's own text, because only
                // the empty-list branch sets it.
                norecords.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * A null URL comes from an entry without the audioKeyName key, an empty one from an entry
     * without audio by that reciter; both show the toast and clear the player instead of playing.
     * The previous player is stopped if it is playing and released. A new one is then created,
     * and this path sets the play lock.
     */
    private void playSong(String songUrlVal) {
        if (songUrlVal == null || songUrlVal.length() == 0) {
            Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
            clearPlayer();
        } else {
            try {
                // A buffering dialog left from an earlier request is dismissed before a new one
                // replaces the reference.
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                if (mediaPlayer != null) {
                    mediaPlayer.release();
                }
                mDialog = new ProgressDialog(FavoriteList.this);
                mDialog.setMessage("Buffering...");
                mDialog.show();
                // The lock and icons are set before preparation starts, so a failure below must go
                // through clearPlayer to undo them.
                playClicked_dontclick_again = true;
                play_icon.setImageResource(R.drawable.play_selected);
                stop_icon.setImageResource(R.drawable.stop_n);
                // Cancelling the dialog only hides it; preparation goes on and onPrepared still
                // starts playback.
                mDialog.setCancelable(true);
                String fUrl = songUrlVal;
                NativeUtils.printLog("play", "song URL =  " + fUrl);
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mediaPlayer.setDataSource(fUrl);
                // Preparation runs asynchronously; nothing plays until the prepared listener set
                // just below fires.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnCompletionListener(onCompletionListener);
                mediaPlayer.setOnPreparedListener(onPlayerReadyToStartListener);
                // Any playback error resets the whole screen through clearPlayer.
                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        NativeUtils.printLog("play", "what " + what);
                        clearPlayer();
                        return false;
                    }
                });
            } catch (IOException e) {
                // setDataSource can throw IOException; the catch resets the dialog, lock and icons
                // through clearPlayer.
                e.printStackTrace();
                clearPlayer();
            }
        }


    }

    /**
     * Chooses what plays after a track ends: a random entry while the random tag is Y, otherwise
     * the next entry, wrapping to index 0 after the last.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener()
    {
        public void onCompletion(MediaPlayer mp) {
            if (play_random != null) {
                if (play_random.getTag().equals("Y")) {
                    // In random mode each finished track draws a new index through randInt, which
                    // prefers indices not drawn before.
                    playCounterPosition = randInt(0, list.size()-1);                // return random position
                    if (list.get(Integer.parseInt(String.valueOf(playCounterPosition)))
                            .containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0)  {
                        String songUrl = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                        NativeUtils.printLog("ran", "song Position at oncom  =  " + playCounterPosition);
                        NativeUtils.printLog("play", "rand song audioKeyName  =  " + audioKeyName);
                        NativeUtils.printLog("play", "rand song Position  =  " + playCounterPosition);
                        NativeUtils.printLog("pla", "rand list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                        playSong(songUrl);
                    }
                    else {
                        playCounterPosition = randInt(0, list.size()-1);
                        NativeUtils.printLog("play", "ran Next pos " + playCounterPosition);
                    // Same retry rule as the random toggle: redraw while the entry's URL is empty
                    // and hasSong reports true; a missing key ends the search at playSong's toast.
                    while (NativeUtils.hasSong(list, audioKeyName) && list.get(playCounterPosition).containsKey(audioKeyName)  && list.get(playCounterPosition).get(audioKeyName).length() == 0 ) {
                        playCounterPosition = randInt(0,list.size()-1);
                        NativeUtils.printLog("play", "ran Next pos " + playCounterPosition);
                            }
                            NativeUtils.printLog("play", "ran Out of While  pos " + playCounterPosition);
                    if (list.size()>playCounterPosition) {
                            NativeUtils.printLog("play", "ran For Play ");
                            NativeUtils.printLog("play", "ran n song audioKeyName  =  " + audioKeyName);
                            NativeUtils.printLog("play", "ran n song Position  =  " + playCounterPosition);
                            NativeUtils.printLog("pla", "ran n list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                            String songUrlVal = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                            playSong(songUrlVal);
                    } else {
                            NativeUtils.printLog("play", "ran For Toast ");
                            Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                    }

                        }

                } else {
                    // Sequential mode advances unless the last entry just played. Example with
                    // four entries: after index 1 the next is 2; after index 3 the else branch
                    // wraps to 0.
                    if (playCounterPosition < list.size()-1) {
                        playCounterPosition= playCounterPosition +1;
                        if (list.get(Integer.parseInt(String.valueOf(playCounterPosition)))
                                .containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() != 0)  {
                            String songUrl = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                            NativeUtils.printLog("play", "song Position at onCom =  " +  playCounterPosition);
                            playSong(songUrl);
                        }
                        else {
                            NativeUtils.printLog("play", "Next pos " + playCounterPosition);
                            // Same skipping rule as the play button: empty URLs are passed over up
                            // to the last index, and an entry without the key stops the search.
                            while (list.size()-1 > playCounterPosition && list.get(playCounterPosition).containsKey(audioKeyName) && list.get(playCounterPosition).get(audioKeyName).length() == 0 ) {
                                playCounterPosition = playCounterPosition + 1;
                                NativeUtils.printLog("play", "Next pos " + playCounterPosition);
                            }
                            NativeUtils.printLog("play", "Out of While  pos " + playCounterPosition);
                            if (list.size()>playCounterPosition) {
                                NativeUtils.printLog("play", "For Play ");
                                NativeUtils.printLog("play", "n song audioKeyName  =  " + audioKeyName);
                                NativeUtils.printLog("play", "n song Position  =  " + playCounterPosition);
                                NativeUtils.printLog("pla", "n list Position   =  " + String.valueOf(list.get(Integer.parseInt(String.valueOf(playCounterPosition)))));
                                String songUrlVal = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                                playSong(songUrlVal);
                            } else {
                                NativeUtils.printLog("play", "For Toast ");
                                Toast.makeText(getApplicationContext(), "No Song to play, Please change the recitiers in Settings ", Toast.LENGTH_SHORT).show();
                            }
                        }


                    }
                    else
                    {
                        // The wrap to index 0 does not skip an empty entry; playSong then shows
                        // the toast and its clearPlayer call stops the sequence.
                        playCounterPosition = 0;
                        String songUrl = list.get(Integer.parseInt(String.valueOf(playCounterPosition))).get(audioKeyName);
                        NativeUtils.printLog("play", "song Position at onCom =  " +  playCounterPosition);
                        playSong(songUrl);
                    }
                }
            }

        }
    };
    /**
     * Runs once the new player is ready: hides the buffering dialog, starts playback and leaves
     * selected_state Y only on the playCounterPosition row before refreshing the adapter.
     */
    private MediaPlayer.OnPreparedListener onPlayerReadyToStartListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            NativeUtils.printLog("play", "onPrepared");

            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mp.start();
            // All rows are reset first so only the current row stays marked.
            for (int i = 0; i < list.size(); i++) {
                list.get(i).put("selected_state", "N");
            }
            list.get(Integer.parseInt(String.valueOf(playCounterPosition))).put("selected_state", "Y");
            adp.notifyDataSetChanged();
            listview.smoothScrollToPosition(playCounterPosition);


        }
    };
    /**
     * Counts randInt calls that reach the end of the method; early returns do not add to it. Once
     * it passes 10, a duplicate draw is retried once and returned without being recorded.
     */
    int countertemp = 0;
    /**
     * History of drawn indices; nothing in this class clears it, so it grows until it holds every
     * index of the list.
     */
    ArrayList<Integer> randNumbersList = new ArrayList<Integer>();
    /**
     * Returns an index from min to max inclusive, avoiding those already in randNumbersList while
     * any remain. Example with max 2 and history {0,1}: a first draw of 1 is a duplicate; with
     * countertemp at most 10 the loop redraws until 2 comes up, records it and returns 2. The next
     * call finds the history full and returns its second draw unrecorded.
     */
    public int  randInt(int min, int max) {
        // NOTE: Usually this should be a field rather than a method
        // variable so that it is not re-seeded every call.
        Random rand = new Random();
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        int randomNum = rand.nextInt((max - min) + 1) + min;
        // The first call records its draw; there is nothing yet to compare it with.
        if (randNumbersList.size() == 0) {
            randNumbersList.add(randomNum);
        }

        else {
            if (containsRandom(randomNum)) {
                NativeUtils.printLog("ran", "duplicate  number " + randomNum);
                randomNum = rand.nextInt((max - min) + 1) + min;
                NativeUtils.printLog("ran","So new Selected "+randomNum);
                // This limit is checked before the full-history check, so after more than ten
                // counted calls repeats are allowed again.
                if(countertemp>10){
                    NativeUtils.printLog("ran","countertemp Reached "+countertemp+" return "+randomNum);
                    return randomNum;
                }
                if (randNumbersList.size() == list.size()) {
                    NativeUtils.printLog("ran","ALL PLAYED random stored size "+randNumbersList.size()+" Whole list size "+list.size());
                    return randomNum;
                }
                else
                {
                    // Ends because the history holds fewer entries than the list, so some index in
                    // range is still unused; this relies on max being list.size() - 1 and min
                    // being 0, as every caller passes.
                    while (containsRandom(randomNum)) {
                        randomNum = rand.nextInt((max - min) + 1) + min;
                        NativeUtils.printLog("ran","Run loop "+randomNum);
                    }
                    randNumbersList.add(randomNum);
                    NativeUtils.printLog("ran","Add new ran number to list "+randNumbersList.size());
                }
            } else {
                // not duplicate
                randNumbersList.add(randomNum);
            }

        }
        countertemp ++;
        NativeUtils.printLog("ran","Final selected number "+randomNum);
        return randomNum;
    }

    private boolean containsRandom(int ran) {
        return randNumbersList.contains(ran) ? true : false;
    }

    /**
     * Returns the screen to idle: clears row highlights, closes the buffering dialog, stops and
     * releases the player, unlocks the play button, switches random mode off and resets the icons.
     */
    private void clearPlayer() {
        for (int i = 0; i < list.size(); i++) {
            list.get(i).put("selected_state", "N");
        }
        if (adp != null) {
            adp.notifyDataSetChanged();
        }
        NativeUtils.printLog("play", "Clear player No ");
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Nulling the field after release makes the null checks in playSong and the call-state
        // listener treat the player as gone.
        mediaPlayer = null;
        playClicked_dontclick_again = false;
        play_random.setTag("N");
        play_random.setImageResource(R.drawable.random);
        play_icon.setImageResource(R.drawable.play_n);
        stop_icon.setImageResource(R.drawable.stop_n);
    }

}
