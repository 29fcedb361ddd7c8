/*
 * Lists the blocks from Repository.getBlocos, grouped under headers by insertHeadersBlocos. A
 * search box filters the list as the user types, and tapping a block opens ProgramacaoActivity
 * with that event. The static blocksListActivity field exposes the live instance to other code and
 * is cleared when that instance is destroyed.
 */
package br.com.branenix.carnavalrio2018;

import static android.Manifest.permission.CALL_PHONE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import br.com.branenix.carnavalrio2018.modelo.Evento;
import br.com.branenix.carnavalrio2018.repositorio.Repository;

import java.util.ArrayList;
import java.util.Locale;

public class BlocksListActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener {

    private BlocksListViewAdapter adapter;
    private EditText filter;
    /**
     * Holds the most recently created instance: set in onCreate, cleared when that instance is
     * destroyed.
     */
    public static BlocksListActivity blocksListActivity;

    /**
     * Same flow as in the agenda screen. Without the runtime grant it requests code 123, and
     * onRequestPermissionsResult calls back here once the permission is granted.
     */
    private void callPolice() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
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

    private void createActionBar() {
        Typeface fontActionBar =
                Typeface.createFromAsset(getAssets(), "fonts/SimplonBP-Light.ttf");
        TextView actionBarTextView = findViewById(R.id.textViewTitulo);
        actionBarTextView.setTypeface(fontActionBar);
        // Upper-cased with the device locale before display.
        String strBlocos = getString(R.string.title_activity_blocos).toUpperCase(Locale.getDefault());
        actionBarTextView.setText(strBlocos);

        ImageView back = findViewById(R.id.imageViewBack);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Binds the headered block list to list_view_blocos with this activity handling taps. A null
     * list returns null.
     */
    private BlocksListViewAdapter createGridView(ArrayList<Object> eventos) {
        BlocksListViewAdapter adapter;

        if (eventos == null)
            return null;

        ListView listView = findViewById(R.id.list_view_blocos);

        adapter = new BlocksListViewAdapter(getBaseContext(), eventos);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        return adapter;
    }

    /**
     * Builds the adapter from the repository's current blocks.
     */
    public BlocksListViewAdapter createBlocosListView() {

        Repository repo = Repository.instance;
        ArrayList<Evento> eventos = repo.getBlocos();

        return createGridView(repo.insertHeadersBlocos(eventos));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blocks_list);
        // Set before the list is built, so other code can reach this instance from the start.
        blocksListActivity = this;
        adapter = createBlocosListView();
        Repository repo = Repository.instance;
        ArrayList<Evento> eventos = repo.getBlocos();
        // Replaces the adapter's data with a freshly headered copy of the same blocks. This also
        // resets any filter state to the full list.
        adapter.setDataSet(repo.insertHeadersBlocos(eventos));

        filter = findViewById(R.id.editTextBusca);
        // Each text change starts a new filter pass; see Watcher.
        filter.addTextChangedListener(new Watcher());

        createActionBar();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Evento evento = adapter.getEvento(position);

        if (evento != null) {
            // Reuses an existing ProgramacaoActivity if there is one, bringing it forward with the
            // chosen event.
            Intent intent = new Intent(this, ProgramacaoActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("Evento", evento);
            intent.putExtra("Titulo", getResources().getString(R.string.programacao));

            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // The action bar's up arrow simply closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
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
        // Redraws on return in case the blocks changed; the guard skips a missing adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if it still points here, so destroying an older instance does not drop a
        // newer one.
        if (blocksListActivity == this) {
            blocksListActivity = null;
        }
    }

    private class Watcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            // Filtering runs on a background thread, and a new call drops earlier requests that
            // have not started yet. Fast typing therefore settles on the latest text.
            adapter.getFilter().filter(text.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
