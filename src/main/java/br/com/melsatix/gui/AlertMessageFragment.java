/*
 * Builds an alert card whose title, text and optional button depend on an integer type passed
 * through the fragment arguments. newInstance stores the type in the arguments Bundle under TYPE,
 * and onCreateView reads it back when the view is inflated, so the fragment must be created
 * through newInstance or otherwise given that argument. Most types only swap two string resources.
 * The contingency type also counts stored contingencies and offers a button that starts
 * processing. The card type makes the whole view open the card-apps screen.
 */
package br.com.melsatix.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import br.com.melsatix.R;
import br.com.melsatix.db.NotasFiscaisDB;
import br.com.melsatix.util.Util;

public class AlertMessageFragment extends Fragment
{
    /**
     * Type codes read by the switch in onCreateView. A value outside 1 to 6 matches no case and
     * leaves the inflated layout's own text in place.
     */
    public static final int ALERT_CONNECTION    = 0x01;
    public static final int ALERT_CONTINGENCIA  = 0x02;
    public static final int ALERT_CARTAO        = 0x03;
    public static final int ALERT_CERTIFICADO   = 0x04;
    public static final int ALERT_NOTAS         = 0x05;
    public static final int ALERT_NOTAS_LIMITE = 0x06;
    /**
     * Bundle key under which newInstance stores the type and onCreateView reads it back.
     */
    public static final String TYPE = "type";

    /**
     * The type goes into the arguments Bundle rather than a field because arguments are restored
     * when the system recreates the fragment.
     */
    public static AlertMessageFragment newInstance(int type)
    {
        AlertMessageFragment fragment = new AlertMessageFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_alert_message, container, false);
        switch (getArguments().getInt(TYPE))
        {
            case ALERT_CONNECTION:
                ((TextView) view.findViewById(R.id.alert_message_title)).setText(R.string.alert_connection_title);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(R.string.alert_connection_text);
                break;

            case ALERT_CONTINGENCIA:
                // The count picks singular or plural wording: 1 selects alert_contingencia_title
                // and 3 selects alert_contingencias_title, so the shown text becomes "3" followed
                // by that string.
                int qtdContingencias = NotasFiscaisDB.contarContingencias();
                int currentTextTitle = qtdContingencias == 1 ? R.string.alert_contingencia_title : R.string.alert_contingencias_title;
                // The title view is hidden because the count-plus-text line stands alone as the
                // message.
                view.findViewById(R.id.alert_message_title).setVisibility(View.GONE);
                String text = qtdContingencias+getResources().getString(currentTextTitle);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(text);
                TextView button = (TextView) view.findViewById(R.id.alert_message_button);
                button.setText(R.string.emitir);
                // The button is made visible only if a connection exists when the view is created;
                // otherwise this line leaves the layout's own visibility in place.
                if (Util.isConnected(getActivity().getBaseContext()))
                    button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The status is set first, so it already reads PROCESSING before
                        // ProcessoActivity is started. Authorization then uses the application
                        // context, which outlives this fragment.
                        Venda.setStatus(Venda.PROCESSING);
                        startActivity(new Intent(getActivity(), ProcessoActivity.class));
                        Venda.autorizarContingencias(getActivity().getApplicationContext());
                    }
                });
                break;

            case ALERT_CARTAO:
                ((TextView) view.findViewById(R.id.alert_message_title)).setText(R.string.alert_cartao_title);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(R.string.alert_cartao_text);
                // Here the listener goes on the root view, so a tap anywhere on the card opens the
                // card-apps screen.
                view.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        startActivity(new Intent(getActivity(), AppsCartaoActivity.class));
                    }
                });
                break;

            case ALERT_CERTIFICADO:
                ((TextView) view.findViewById(R.id.alert_message_title)).setText(R.string.alert_certificado_title);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(R.string.alert_certificado_text);
                break;

            case ALERT_NOTAS:
                ((TextView) view.findViewById(R.id.alert_message_title)).setText(R.string.alert_notas_title);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(R.string.alert_notas_text);
                break;

            // Reuses the notes title, with the limit string as the body text.
            case ALERT_NOTAS_LIMITE:
                ((TextView) view.findViewById(R.id.alert_message_title)).setText(R.string.alert_notas_title);
                ((TextView) view.findViewById(R.id.alert_message_text)).setText(R.string.alert_notas_limite_title);
                break;
        }
        return view;
    }
}
