package com.garvonia.ElectriEuro;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Pàgina d'informació: d'on surten els preus, què mostra la gràfica i què fan els botons.
 */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The text is the layout's txtInfo, which must show R.string.info.
        setContentView(R.layout.activity_info);
    }
}
