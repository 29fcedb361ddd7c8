/*
 * Shows the user's agenda as a list built from Repository.getAgenda, with section headers added by
 * insertHeaders. Tapping an event opens EventoActivity, and the share button saves a JPG of the
 * list and offers it to other apps. onCreate builds the adapter and views, and onResume reloads
 * the agenda into that same adapter so changes made on other screens appear when the user returns.
 * Saving and sharing are chained: ViewCapture reports back through onSaveResult, which opens the
 * share chooser.
 */
package br.com.branenix.carnavalrio2018;

import static android.Manifest.permission.CALL_PHONE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import com.hd.viewcapture.CaptureManager;
import com.hd.viewcapture.ViewCapture;

import java.util.ArrayList;

public class AgendaActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener, CaptureManager.OnSaveResultListener {

    private EventosListViewAdapter adapter;
    private ImageView btnShared;
    private ListView scrollView;
    /**
     * Captures the scrollView list as a JPG. The result arrives in onSaveResult because this
     * activity registers itself as the listener. With zero rows nothing is captured and only a
     * toast appears.
     */
    private void btnShared() {
        if (adapter.getCount() > 0) {
            ViewCapture
                    .with(scrollView)
                    .asJPG()
                    .setOnSaveResultListener(this)
                    .save();
        } else {
            Toast.makeText(this, "Agenda Vazia", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * From API 23 the CALL_PHONE permission is checked at runtime. If it is missing, it is
     * requested with code 123 and the call is placed later from onRequestPermissionsResult. Below
     * API 23 the install-time grant applies and the call starts at once.
     */
    private void callPolice() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = checkSelfPermission(CALL_PHONE);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{CALL_PHONE}, 123);
            } else {
                Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:190"));
                startActivity(i);
            }
        } else {
            Intent i = new Intent(Intent.ACTION_CALL, Uri.parse("tel:190"));
            startActivity(i);
        }
    }

    /**
     * Fills the layout's own title bar with the custom font and the agenda title; the back image
     * finishes the activity.
     */
    private void createActionBar() {
        Typeface fontActionBar =
                Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
        TextView actionBarTextView = findViewById(R.id.textViewTitulo);
        actionBarTextView.setTypeface(fontActionBar);
        actionBarTextView.setText(getResources().getText(R.string.magenda));
        ImageView back = findViewById(R.id.imageViewBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the mixed list of events and headers to list_view_eventos with this activity handling
     * taps. A null list returns null without touching the view.
     */
    private EventosListViewAdapter createGridView(ArrayList<Object> eventos) {
        EventosListViewAdapter adapter;

        if (eventos == null)
            return null;

        ListView listView = findViewById(R.id.list_view_eventos);

        adapter = new EventosListViewAdapter(getBaseContext(), eventos);
        listView.setAdapter(adapter);
        listView.setClickable(true);
        listView.setOnItemClickListener(this);

        return adapter;
    }


    /**
     * An empty agenda still gets an adapter after the toast, so onResume has something to refresh
     * once events are added.
     */
    private EventosListViewAdapter createProgramacaoListView() {
        Repository repo = Repository.instance;
        ArrayList<Evento> eventos = repo.getAgenda();

        if (eventos.isEmpty()) {
            Toast.makeText(this, R.string.agenda_vazia, Toast.LENGTH_SHORT).show();
        }

        return createGridView(repo.insertHeaders(eventos));
    }

    /**
     * The subject goes out as EXTRA_TEXT next to the image stream. The chooser title comes from
     * the same string resource that onSaveResult passes as the subject.
     */
    private void createShareIntent(String type, Uri uri, String subject) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(type);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
        startActivity(Intent.createChooser(shareIntent, this.getResources().getString(R.string.frase_compartilhamento_foto)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agenda);
        // The adapter is created before anything else so that the tap, resume and share handlers
        // can rely on it.
        adapter = createProgramacaoListView();
        createActionBar();
        // Same ListView the adapter was bound to; this is the view captured when sharing.
        scrollView = findViewById(R.id.list_view_eventos);

        btnShared = findViewById(R.id.btnShared);
        btnShared.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AgendaActivity.this.btnShared();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header rows give null here, so tapping a header does nothing.
        Evento evento = adapter.getEvento(position);

        if (evento != null) {
            Intent intent = new Intent(this, EventoActivity.class);

            intent.putExtra("Evento", evento);
            intent.putExtra("Titulo", getResources().getString(R.string.title_activity_agenda));

            startActivity(intent);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Code 123 matches the request made in callPolice. An interrupted request returns an
            // empty grantResults, which the length check treats as a denial.
            case 123:
                if (grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    callPolice();
                }
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Repository repo = Repository.instance;
        ArrayList<Evento> agenda = repo.getAgenda();

        // The agenda is read again on every resume and headers are re-added, so events added or
        // removed elsewhere show up without recreating the activity.
        adapter.setDataSet(repo.insertHeaders(agenda));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onSaveResult(boolean b, String s, Uri uri) {
        // b and s are logged and toasted; the share chooser opens with the returned uri only when
        // b reports the image saved.
        String content = "save result :" + b + "\n" + s + "\n" + uri;
        Log.d("tag", content);
        Toast.makeText(this, content, Toast.LENGTH_SHORT).show();

        if (b) {
            createShareIntent("image/*", uri, this.getResources().getString(R.string.frase_compartilhamento_foto));
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }
}
