package com.garvonia.ElectriEuro;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Calculadora de costos: el cost d'un consum (kWh × preu / 1000 €) a l'hora més barata, a la més
 * cara, l'estalvi entre les dues i a cada hora, amb els preus del dia que passa MainActivity.
 */
public class CalculaActivity extends AppCompatActivity {

    private Bundle preus; // extras de MainActivity, null si encara no hi havia preus
    private EditText edConsum;
    private TextView txtResultat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calcula);
        edConsum = findViewById(R.id.kwh);
        txtResultat = findViewById(R.id.resultat);
        preus = getIntent().getExtras();
        // With no extras this message stays after every click, since Calcula returns before
        // touching txtResultat.
        if (preus == null)
            txtResultat.setText(R.string.sense_preus);
        Button btnCalcula = findViewById(R.id.btnCalcula);
        btnCalcula.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Calcula();
            }
        });
    }

    private void Calcula() {
        if (preus == null) // sense preus no hi ha res a calcular
            return;
        double kwh;
        try {
            // An empty field throws NumberFormatException too, so the toast shows and the previous
            // result stays; text such as "1e3" or "NaN" parses.
            kwh = Double.parseDouble(edConsum.getText().toString());
        }
        catch (NumberFormatException e) {
            Toast.makeText(this, R.string.E_consum, Toast.LENGTH_SHORT).show();
            return;
        }
        // Bundle gives 0.0 for a missing key, so an absent price shows as a zero cost rather than
        // failing.
        double min = preus.getDouble("min");
        double max = preus.getDouble("max");
        StringBuilder resultat = new StringBuilder();
        resultat.append(getString(R.string.cost_minim, preus.getInt("horamin"), cost(kwh, min))).append("\n");
        resultat.append(getString(R.string.cost_maxim, preus.getInt("horamax"), cost(kwh, max))).append("\n");
        // The saving is the cost of the price gap: 2 kWh with min 80 and max 200 €/MWh gives 2 ×
        // 120 / 1000 = 0.240 €.
        resultat.append(getString(R.string.estalvi, cost(kwh, max - min))).append("\n\n");
        for (int i = 0; i < 24; i++) {
            resultat.append(getString(R.string.cost_hora, i, cost(kwh, preus.getDouble("valor" + String.valueOf(i))))).append("\n");
        }
        txtResultat.setText(resultat.toString());
    }

    // el preu és en €/MWh
    private String cost(double kwh, double preu) {
        // Three decimals in the default locale, so a comma may separate them: 2 kWh at 95.5 €/MWh
        // gives 0.191 €.
        return String.format("%1.3f", kwh * preu / 1000);
    }
}
