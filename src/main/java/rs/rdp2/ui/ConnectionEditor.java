/*
 * Edits one connection's settings in a form and returns them to the caller. onCreate picks the
 * settings object, either the Connection extra or a new RDP one, and binds it to the form with
 * AppSettings. For a new connection, the type spinner swaps in a fresh settings object. The back
 * key asks whether to save and finishes with the result.
 */
package rs.rdp2.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

import rs.rdp2.R;
import rs.rdp2.data.RDPSessionSettings;
import rs.rdp2.data.SSHSettings;
import rs.rdp2.data.SessionSettings;

import settings.AppSettings;

public class ConnectionEditor extends Activity implements OnItemSelectedListener {

    public static final String CONNECTION_TAG = "Connection";

    private ViewGroup VG;

    private Spinner _cTypes;

    /**
     * Settings object shown in the form and returned on save; it is replaced when the type
     * changes.
     */
    private SessionSettings CONNECTION;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.connection_editor);
        VG=findViewById(R.id.v_content);
        _cTypes=findViewById(R.id.v_type);



        if (getIntent().hasExtra(CONNECTION_TAG)) {
            CONNECTION = getIntent().getParcelableExtra(CONNECTION_TAG);
            // Existing connections show type 2 for SSH and 0 otherwise, and the spinner is
            // disabled so their type stays fixed.
            _cTypes.setSelection(CONNECTION instanceof SSHSettings ? 2 : 0);
            _cTypes.setEnabled(false);
        } else {
            CONNECTION = new RDPSessionSettings();

        }

        AppSettings.bind(CONNECTION, VG);
        // The spinner reports its current selection after layout, so onItemSelected also runs once
        // after this and rebinds the form.
        _cTypes.setOnItemSelectedListener(this);
    }

    @Override
    public void onBackPressed() {

        AlertDialog.Builder msg= new AlertDialog.Builder(this);
        msg.setMessage(R.string.save_settings);
        msg.setPositiveButton(android.R.string.ok, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The form is stored before CONNECTION is put in the result.
                AppSettings.store(VG);
                ConnectionEditor.this.setResult(Activity.RESULT_OK,new Intent().putExtra(CONNECTION_TAG, CONNECTION));
                ConnectionEditor.this.finish();
            }
        });
        msg.setNegativeButton(android.R.string.cancel, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ConnectionEditor.this.setResult(Activity.RESULT_CANCELED);
                ConnectionEditor.this.finish();
            }
        });
        msg.create().show();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

        VG.removeAllViews();
        // A disabled spinner means an existing connection, so the same object is bound again
        // instead of being replaced.
        if (!_cTypes.isEnabled()) {
            if (CONNECTION!=null)AppSettings.bind(CONNECTION,VG);
        } else {
            switch (position) {
                case 0:
                    CONNECTION =  new RDPSessionSettings();
                    AppSettings.bind(CONNECTION, VG);
                    break;
                // Position 1 leaves the form empty and CONNECTION unchanged.
                case 1:
                    break;
                case 2:
                    CONNECTION = new SSHSettings();
                    AppSettings.bind(CONNECTION,VG);
                    break;
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
}
