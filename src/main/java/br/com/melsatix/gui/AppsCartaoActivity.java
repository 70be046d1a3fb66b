package br.com.melsatix.gui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import br.com.melsatix.R;

public class AppsCartaoActivity extends ActivityDefault
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apps_cartao);
        setListeners();
    }

    private void setListeners()
    {
        // Both title bar views share the same back handler from ActivityDefault.
        findViewById(R.id.titlebar_menu).setOnClickListener(clickBack);
        findViewById(R.id.titlebar_title).setOnClickListener(clickBack);

        findViewById(R.id.bin).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                    appStoreIntent.setData(Uri.parse("market://details?id=br.com.bin"));
                    startActivity(appStoreIntent);
                }
            }
        });
        // Same pattern as the entry above, differing only in the package id; the two entries below
        // follow it as well.
        findViewById(R.id.vero).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                    appStoreIntent.setData(Uri.parse("market://details?id=br.com.quaneren.veromobile"));
                    startActivity(appStoreIntent);
                }
            }
        });
        findViewById(R.id.sumup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                    appStoreIntent.setData(Uri.parse("market://details?id=com.kaching.merchant"));
                    startActivity(appStoreIntent);
                }
            }
        });
        findViewById(R.id.mercPago).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (oneClick())
                {
                    Intent appStoreIntent = new Intent(Intent.ACTION_VIEW);
                    appStoreIntent.setData(Uri.parse("market://details?id=com.mercadopago.wallet"));
                    startActivity(appStoreIntent);
                }
            }
        });
    }
}
