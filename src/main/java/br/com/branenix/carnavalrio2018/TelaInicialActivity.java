/*
 * Home screen that routes to the app's sections and, when it opens, keeps local event data in step
 * with the server and asks logged-in users to rate past events. onCreate starts checkBaseVersion,
 * which compares the server's last-update date with the one in the bundled JSON asset and
 * downloads fresh data to external storage when they differ. It also registers the Firebase token
 * when Play Services is usable. It then either opens the rating dialog for an attraction id saved
 * in preferences or walks the agenda with checkMyAgendsBlocs. Callbacks share mDialog, alerta,
 * selectedRating and agendaEvents as fields.
 */
package br.com.branenix.carnavalrio2018;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.branenix.carnavalrio2018.login_create_user.LoginActivity;
import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.HttpCallback;
import br.com.branenix.carnavalrio2018.repositorio.Network;
import br.com.branenix.carnavalrio2018.repositorio.Repository;
import br.com.branenix.carnavalrio2018.stand_up.StandUpActivity;
import br.com.branenix.carnavalrio2018.util.CheckHasLogin;
import br.com.branenix.carnavalrio2018.util.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TelaInicialActivity extends Activity {

    /**
     * Progress dialog created by checkBaseVersion; dismissed by its failure callback, by the
     * version comparison branches, or by writeToFile once downloaded data is saved.
     */
    public ProgressDialog mDialog;

    /**
     * Replaced in onCreate by whatever getToken returns, which may be null, so it is checked
     * before use.
     */
    String firebaseToken = "";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Loaded in onCreate before any rating dialog is built; dialogAvaliation applies them to its
     * views.
     */
    Typeface lightTypeface, boldTypeface;

    /**
     * Agenda events consumed from the front by checkMyAgendsBlocs, which removes each event it
     * skips.
     */
    ArrayList<Evento> agendaEvents;

    /**
     * Star count chosen in the current rating dialog, 0 meaning none; set by the star listeners
     * and read when the rating is submitted.
     */
    int selectedRating = 0;

    /**
     * The rating dialog currently shown; the close icon and the thank-you OK button both dismiss
     * it through this field.
     */
    private AlertDialog alerta;

    /**
     * Parses timestamps shaped like "2018-02-09T10:00:00.000-0200"; one instance is shared by
     * checkBaseVersion and getBaseVersion.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault());

    /**
     * Finds the first event to rate by checking agendaEvents from the front. A past event is
     * checked with the server: if it already has a rating it is removed and the search goes on,
     * otherwise the rating dialog opens and the search stops. Future events are removed and
     * skipped. Example: [past and rated, future, past and unrated] removes the first two and opens
     * the dialog for the third.
     */
    private void checkMyAgendsBlocs() {
        if (!agendaEvents.isEmpty()) {

            Evento event = agendaEvents.get(0);

            // Compared with the current time at each step, so only events that have already
            // started are offered for rating.
            if (event.getData().before(new Date())) {
                new Network().requestBlocsHasAvaliation(event.getId(), new HttpCallback() {
                    @Override
                    public void onFailure(String reason, Throwable throwable) {
                        // A failed request does nothing, so the search stops at this event without
                        // showing a dialog.
                        TelaInicialActivity.this.runOnUiThread(() -> {

                        });
                    }

                    @Override
                    public void onSuccess(String response) {
                        // Runs on the UI thread because dialogAvaliation creates and shows views.
                        TelaInicialActivity.this.runOnUiThread(() -> {
                            try {

                                JSONArray avaliationResponse = new JSONArray(response);
                                // A non-empty JSON array in the reply means this event was already
                                // rated.
                                if (avaliationResponse.length() > 0) {
                                    // Removing before recursing makes the next call look at the
                                    // next event instead of asking about this one again.
                                    agendaEvents.remove(event);
                                    checkMyAgendsBlocs();
                                } else {
                                    dialogAvaliation(event);
                                }

                            } catch (JSONException e) {
                                // A malformed reply stops the search here with no dialog.
                                e.printStackTrace();
                            }
                        });
                    }
                });
            } else {
                // Events that have not happened yet can't be rated, so they are dropped and the
                // next one is checked.
                agendaEvents.remove(event);
                checkMyAgendsBlocs();
            }


        }
    }

    /**
     * Builds and shows a non-cancelable dialog with the event title and five stars. Tapping star N
     * paints stars 1..N active and the rest inactive, and sets selectedRating to N. Tapping the
     * submit text sends the rating for event.getId(). The dialog closes only through the close
     * icon or the OK button of the thank-you message shown after a successful send.
     */
    private void dialogAvaliation(final Evento event) {

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_avaliation, null);

        View close = view.findViewById(R.id.imgClose);

        // alerta is assigned at the end of this method, before any click can reach this listener.
        close.setOnClickListener(v -> alerta.dismiss());

        TextView textView = view.findViewById(R.id.textView22);
        textView.setTypeface(boldTypeface);

        textView = view.findViewById(R.id.textView24);
        textView.setTypeface(boldTypeface);

        TextView txtBlockName = view.findViewById(R.id.txtNameBlock);
        TextView txtAvaliation = view.findViewById(R.id.txtAvaliation);

        txtBlockName.setTypeface(lightTypeface);
        txtAvaliation.setTypeface(lightTypeface);

        txtBlockName.setText(event.getTitulo());

        ImageView mStar1 = view.findViewById(R.id.imgStar1);
        ImageView mStar2 = view.findViewById(R.id.imgStar2);
        ImageView mStar3 = view.findViewById(R.id.imgStar3);
        ImageView mStar4 = view.findViewById(R.id.imgStar4);
        ImageView mStar5 = view.findViewById(R.id.imgStar5);

        // Reset so a rating picked in an earlier dialog does not carry over to this event.
        selectedRating = 0;

        // Star one goes through highlightStars, which paints the stars the same way the inline
        // listeners below do for a rating of 1.
        mStar1.setOnClickListener(v -> highlightStars(mStar1, mStar2, mStar3, mStar4, mStar5, v));

        mStar2.setOnClickListener(v -> {
            mStar1.setBackgroundResource(R.drawable.star_active);
            mStar2.setBackgroundResource(R.drawable.star_active);
            mStar3.setBackgroundResource(R.drawable.star_desactive);
            mStar4.setBackgroundResource(R.drawable.star_desactive);
            mStar5.setBackgroundResource(R.drawable.star_desactive);
            selectedRating = 2;
        });

        mStar3.setOnClickListener(v -> {
            mStar1.setBackgroundResource(R.drawable.star_active);
            mStar2.setBackgroundResource(R.drawable.star_active);
            mStar3.setBackgroundResource(R.drawable.star_active);
            mStar4.setBackgroundResource(R.drawable.star_desactive);
            mStar5.setBackgroundResource(R.drawable.star_desactive);
            selectedRating = 3;
        });

        mStar4.setOnClickListener(v -> {
            mStar1.setBackgroundResource(R.drawable.star_active);
            mStar2.setBackgroundResource(R.drawable.star_active);
            mStar3.setBackgroundResource(R.drawable.star_active);
            mStar4.setBackgroundResource(R.drawable.star_active);
            mStar5.setBackgroundResource(R.drawable.star_desactive);
            selectedRating = 4;
        });

        mStar5.setOnClickListener(v -> {
            mStar1.setBackgroundResource(R.drawable.star_active);
            mStar2.setBackgroundResource(R.drawable.star_active);
            mStar3.setBackgroundResource(R.drawable.star_active);
            mStar4.setBackgroundResource(R.drawable.star_active);
            mStar5.setBackgroundResource(R.drawable.star_active);
            selectedRating = 5;
        });


        // A tap with no star chosen does nothing. Each tap with a rating sends a new request.
        txtAvaliation.setOnClickListener(v -> {
            if (selectedRating != 0) {
                requestSendedDataAvaliation(event.getId(), selectedRating);
            }

        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Back and outside touches cannot close it, so the user leaves through the close icon or a
        // successful submit.
        builder.setCancelable(false);
        builder.setView(view);
        alerta = builder.create();
        alerta.show();


    }

    /**
     * Shows a simple titled alert whose OK button only closes it; used for offline and rating
     * errors.
     */
    private void dialogMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Opa");
        builder.setMessage(message);
        builder.setPositiveButton("OK!", (dialog, which) -> dialog.dismiss());
        builder.show();
    }


    /**
     * Fetches the full data set. On success the raw response goes to writeToFile, which also
     * dismisses the progress dialog. On failure the user is told the app still works offline.
     */
    private void downloadJson() {
        new Network().requestDownloadJson(new HttpCallback() {
            @Override
            public void onFailure(String reason, Throwable throwable) {
                TelaInicialActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dialogMessage("Você está sem internet, mas não se preocupe. O app funciona offLine!");
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                writeToFile(response);
            }
        });
    }

    /**
     * Returns true only when Play Services reports SUCCESS. A recoverable error shows Google's
     * resolution dialog with request code 1. Any other error shows a toast and finishes the
     * activity. Both error cases return false, so onCreate skips the token steps.
     */
    private boolean isGoogelPlayInstalled() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
                GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1).show();
            } else {
                Toast.makeText(getApplicationContext(), "Google Play Service is not installed", Toast.LENGTH_SHORT).show();
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Reads the bundled asset json/banco.json line by line, rejoining the lines with "\n", so the
     * result ends with a newline. Returns null on any I/O error. The base version therefore comes
     * from the bundled copy, not from the file writeToFile saves.
     */
    private String readFromJsonTxt() {
        try {
            InputStream inputStream = getAssets().open("json/banco.json");

            InputStreamReader isr = new InputStreamReader(inputStream);

            BufferedReader input = new BufferedReader(isr);

            String contents = "";
            String newLine = "";
            while ((newLine = input.readLine()) != null) {
                contents = contents + newLine;
                contents = contents + "\n";
            }

            inputStream.close();
            isr.close();

            return contents;

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Posts the star count for an event. A failure reason containing the login-required server
     * message gets a login prompt. Any other reason, including null, gets a generic error. On
     * success a thank-you alert is shown, and its OK closes both itself and the rating dialog.
     */
    private void requestSendedDataAvaliation(int id, int stars) {
        new Network().requestSendAvaliation(id, stars, new HttpCallback() {
            @Override
            public void onFailure(String reason, Throwable throwable) {
                runOnUiThread(() -> {
                    if (reason != null) {
                        if (reason.contains("Para continuar, efetue login ou registre-se.")) {
                            dialogMessage("Para avaliar um bloco, você precisa fazer login.");
                        } else {
                            dialogMessage("Ocorreu um erro ao enviar sua avaliação, tente mais tarde.");
                        }
                    } else {
                        dialogMessage("Ocorreu um erro ao enviar sua avaliação, tente mais tarde.");
                    }
                });

            }

            @Override
            public void onSuccess(String response) {
                runOnUiThread(() -> {
                    AlertDialog.Builder builder = new AlertDialog.Builder(TelaInicialActivity.this);
                    builder.setMessage("Obrigado pela avaliação");
                    builder.setPositiveButton("OK!", (dialog, which) -> {
                        dialog.dismiss();
                        alerta.dismiss();
                    });
                    builder.show();
                });
            }
        });
    }

    /**
     * Registers the push token together with the device's ANDROID_ID. Failures are ignored, and
     * success is only logged.
     */
    private void sendToken(String token) {

        final String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        new Network().requestSendToken(token, deviceId, new HttpCallback() {
            @Override
            public void onFailure(String reason, Throwable throwable) {

            }

            @Override
            public void onSuccess(String response) {
                Log.i("TOKEN", "sucess");
            }
        });

    }

    /**
     * Overwrites carnaval_rio19.json in the app's external files directory under "/Documents".
     * Write errors are only printed, and the progress dialog is dismissed whether or not the write
     * worked.
     */
    private void writeToFile(String data) {

        File outFile = new File(getExternalFilesDir("/Documents"), "carnaval_rio19.json");

        try (FileWriter mFileWriter = new FileWriter(outFile)) {
            BufferedWriter bufferedWriter = new BufferedWriter(mFileWriter);
            bufferedWriter.write(data);
            bufferedWriter.close();

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        mDialog.dismiss();

    }


    /**
     * Click handler that opens the agenda for logged-in users and the login screen otherwise.
     * REORDER_TO_FRONT brings an existing agenda instance forward instead of stacking a new one.
     */
    public void agenda(View view) {

        if (CheckHasLogin.Companion.hasLogin()) {
            Intent intent = new Intent(this, AgendaActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }




    }

    /**
     * Same login gate and reorder behaviour as agenda, for the blocks list.
     */
    public void blocos(View view) {


        if (CheckHasLogin.Companion.hasLogin()) {
            Intent intent = new Intent(this, BlocksListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }

    }

    /**
     * Shows a cancelable progress dialog and asks the server for its last-update date. The result
     * is compared with the bundled last_update. Example: server 2018-02-10 against bundled
     * 2018-02-01 is after, so the dialog closes and data is downloaded. An older server date also
     * downloads. Only equal dates skip the download.
     */
    public void checkBaseVersion() {
        mDialog = ProgressDialog.show(this, getResources().getString(R.string.aguarde), getResources().getString(R.string.verificando), true, true);

        new Network().requestLastUpdate(new HttpCallback() {
            @Override
            public void onFailure(String reason, Throwable throwable) {
                TelaInicialActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        mDialog.dismiss();

                        AlertDialog.Builder builder = new AlertDialog.Builder(TelaInicialActivity.this);
                        builder.setTitle("Opa");
                        builder.setMessage("Você está sem internet, mas não se preocupe. O app funciona offLine!");
                        // The listener is empty because AlertDialog buttons already close the
                        // dialog when tapped.
                        builder.setPositiveButton("OK!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        builder.show();

                    }
                });

            }

            @Override
            public void onSuccess(String response) {

                try {
                    JSONObject mObject = new JSONObject(response);
                    Date serverVersion = dateFormat.parse(mObject.getString("date"));
                    Date baseVersion = getBaseVersion();
                    // If either date is missing, the data is downloaded. The progress dialog is
                    // left up for writeToFile to dismiss after the save.
                    if (serverVersion == null || baseVersion == null) {

                        downloadJson();

                    } else if (serverVersion.after(baseVersion)) {
                        mDialog.dismiss();

                        downloadJson();

                    } else if (serverVersion.before(baseVersion)) {
                        mDialog.dismiss();

                        downloadJson();

                    } else {
                        mDialog.dismiss();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Parses "last_update" from the bundled JSON with the shared dateFormat. Returns null when the
     * key is missing or the date doesn't match the pattern.
     */
    public Date getBaseVersion() {

        String jsonString = readFromJsonTxt();
        try {
            JSONObject mObject = new JSONObject(jsonString);
            return dateFormat.parse(mObject.getString("last_update"));


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return null;


    }

    /**
     * Same login gate and reorder behaviour as agenda, for the map.
     */
    public void mapa(View view) {

        if (CheckHasLogin.Companion.hasLogin()) {
            Intent intent = new Intent(this, MapaActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }



    }

    /**
     * The order matters here. The repository singleton is set up first because the agenda lookups
     * at the end read Repository.instance. Fonts are loaded before any rating dialog is built.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tela_inicial);
        Repository.getSingleton(this);
        // Starts an asynchronous request; the rest of onCreate runs without waiting for it.
        checkBaseVersion();

        lightTypeface = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
        boldTypeface = Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Bold.ttf");

        ((TextView) findViewById(R.id.txtProgramacao)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtMapa)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtMinhaagenda)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtSelfie)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtBloco)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtStandUp)).setTypeface(lightTypeface);
        ((TextView) findViewById(R.id.txtUtilidade)).setTypeface(lightTypeface);

        if (isGoogelPlayInstalled()) {
            // The token is stored in a static field on AnalyticsApplication as well as sent to the
            // server.
            firebaseToken = FirebaseInstanceId.getInstance().getToken();
            if (firebaseToken != null) {
                AnalyticsApplication.TOKEN_FIREBASE = firebaseToken;
                sendToken(firebaseToken);
            }
        }

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.setCurrentScreen(this, "TelaInicialActivity", null);

        // A pending attraction id in preferences takes priority over the agenda check. It must be
        // numeric or parseInt throws. It is cleared after its dialog opens so the prompt is not
        // repeated on the next launch.
        if (CheckHasLogin.Companion.hasLogin()) {
            String attractionId = PreferenceManager.getAttractionIdPrefs();
            if (attractionId != null) {
                dialogAvaliation(Repository.instance.getAgendaById(Integer.parseInt(attractionId)));
                PreferenceManager.setAttractionIdPrefs(null);
            } else {
                agendaEvents = Repository.instance.getAgenda();
                checkMyAgendsBlocs();
            }
        }

    }

    /**
     * Opens the programme screen with no login check.
     */
    public void programacao(View view) {
        Intent intent = new Intent(this, ProgramacaoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    /**
     * Opens the camera with a "position" extra of 1; no login needed.
     */
    public void selfie(View view) {
        Intent intent = new Intent(this, CameraActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("position", 1);
        startActivity(intent);

    }

    /**
     * Same login gate and reorder behaviour as agenda, for services.
     */
    public void servicos(View view) {

        if (CheckHasLogin.Companion.hasLogin()) {
            Intent intent = new Intent(this, ServicosActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }


    }

    /**
     * Same login gate and reorder behaviour as agenda, for the stand-up screen.
     */
    public void standUp(View view) {

        if (CheckHasLogin.Companion.hasLogin()) {
            Intent intent = new Intent(this, StandUpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        } else {
            startActivity(new Intent(this, LoginActivity.class));
        }


    }

    /**
     * Paints only the first star as active, clears the other four, and records a rating of 1.
     */
    public void highlightStars(ImageView star1, ImageView star2, ImageView star3, ImageView star4, ImageView star5, View view) {
        star1.setBackgroundResource(R.drawable.star_active);
        star2.setBackgroundResource(R.drawable.star_desactive);
        star3.setBackgroundResource(R.drawable.star_desactive);
        star4.setBackgroundResource(R.drawable.star_desactive);
        star5.setBackgroundResource(R.drawable.star_desactive);
        selectedRating = 1;
    }

}
