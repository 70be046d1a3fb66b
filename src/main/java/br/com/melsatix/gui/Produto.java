/*
 * Holds one sale line: product identifiers, description, tax rates and codes, quantity, prices and
 * stock. It implements Parcelable so it can be passed in Intents and Bundles. writeToParcel stores
 * Money values as strings and the boolean as a byte. The Parcel constructor reads every field back
 * in exactly the same order, and rebuilds quantities according to podeFracionar.
 */
package br.com.melsatix.gui;

import android.os.Parcel;
import android.os.Parcelable;

import br.com.melsatix.util.Money;

public class Produto implements Parcelable {
    int idProduto;
    String cdProduto;
    String gtin;
    String descricao;
    Money precoUnitario;
    String unDescricao;
    int idUnidadeProduto;
    String ncm;
    String cest;
    Money taxaICMS;
    Money taxaPIS;
    Money taxaCOFINS;
    Money taxaIPI;
    Money taxaISSQN;
    String cst;
    String cstPis;
    String cstCofins;
    String exTIPI;
    String tpServico;
    Money qtd;
    Money precoTotal;
    float prc;
    int podeFracionar;
    String unidade;
    String cfop;
    Money qtdEstoque;
    boolean qtdIndisponivel;
    float somaQtde;

    public Produto (int idProduto, String cdProduto, String gtin, String descricao, Money precoUnitario,
            String unDescricao, int idUnidadeProduto, String ncm, String cest, Money taxaICMS, Money taxaPIS,
            Money taxaCOFINS, Money taxaIPI, Money taxaISSQN, String cst, String cstPis, String cstCofins,
            String exTIPI, String tpServico, Money qtd, float prc, int podeFracionar, String unidade, String cfop,
            Money qtdEstoque, boolean qtdIndisponivel, float somaQtde) {
        this.idProduto      = idProduto;
        this.cdProduto      = cdProduto;
        this.gtin           = gtin;
        this.descricao      = descricao;
        this.precoUnitario  = precoUnitario;
        this.unDescricao    = unDescricao;
        this.idUnidadeProduto   = idUnidadeProduto;
        this.ncm            = ncm;
        this.cest           = cest;

        this.taxaICMS       = taxaICMS;
        this.taxaPIS        = taxaPIS;
        this.taxaCOFINS     = taxaCOFINS;
        this.taxaIPI        = taxaIPI;
        this.taxaISSQN      = taxaISSQN;
        this.cst            = cst;
        this.cstPis         = cstPis;
        this.cstCofins      = cstCofins;

        this.exTIPI         = exTIPI;
        this.tpServico      = tpServico;
        this.qtd            = qtd;

        // precoTotal is derived once here from precoUnitario, qtd and prc through Money.mult;
        // later changes to those fields do not update it.
        precoTotal      = precoUnitario.mult (qtd).mult (prc);
        this.prc        = prc;
        this.podeFracionar = podeFracionar;
        this.unidade    = unidade;
        this.cfop       = cfop;
        this.qtdEstoque = qtdEstoque;
        this.qtdIndisponivel = qtdIndisponivel;
        this.somaQtde = somaQtde;
    }

    /**
     * Reads must match writeToParcel position by position, because the parcel has no field names;
     * any field added to one method must be added at the same spot in the other.
     */
    public Produto (Parcel parcel) {
        idProduto       = parcel.readInt();
        cdProduto       = parcel.readString();
        gtin            = parcel.readString();
        descricao       = parcel.readString();
        precoUnitario   = new Money (parcel.readString());
        unDescricao     = parcel.readString();
        idUnidadeProduto= parcel.readInt();
        ncm             = parcel.readString();
        cest            = parcel.readString();

        taxaICMS        = new Money (parcel.readString());
        taxaPIS         = new Money (parcel.readString());
        taxaCOFINS      = new Money (parcel.readString());
        taxaIPI         = new Money (parcel.readString());
        taxaISSQN       = new Money (parcel.readString());
        cst             = parcel.readString();
        cstPis          = parcel.readString();
        cstCofins       = parcel.readString();

        exTIPI          = parcel.readString();
        tpServico       = parcel.readString();
        // qtd is kept as a string until podeFracionar is read, because the Money constructor
        // chosen depends on that flag; precoTotal is read as written rather than recomputed.
        String qtdString = parcel.readString();
        precoTotal      = new Money (parcel.readString());
        prc             = parcel.readFloat();
        podeFracionar   = parcel.readInt();
        unidade         = parcel.readString();
        cfop            = parcel.readString();
        // A non-zero podeFracionar uses the one-argument Money constructor, and zero uses the
        // three-argument form with 0, 0.
        qtd             = (podeFracionar != 0) ? new Money (qtdString) : new Money (qtdString, 0, 0);
        // The stock quantity is built with the same constructor choice as qtd.
        qtdEstoque      = (podeFracionar != 0) ? new Money (parcel.readString()) : new Money (parcel.readString(), 0, 0);
        // The flag is written as 1 or 0, so any non-zero byte reads back as true.
        qtdIndisponivel = parcel.readByte() != 0;
        somaQtde        = parcel.readFloat();
    }

    /**
     * Sets only the code and the stock; every other field keeps its default of null, zero or
     * false.
     */
    public Produto (String cdProduto, float qtdEstoque) {
        this.cdProduto = cdProduto;
        this.qtdEstoque = new Money (qtdEstoque);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel (Parcel parcel, int i) {
        parcel.writeInt (idProduto);
        parcel.writeString (cdProduto);
        parcel.writeString (gtin);
        parcel.writeString (descricao);
        parcel.writeString (precoUnitario.toString());
        parcel.writeString (unDescricao);
        parcel.writeInt (idUnidadeProduto);
        parcel.writeString (ncm);
        parcel.writeString (cest);

        parcel.writeString (taxaICMS.toString());
        parcel.writeString (taxaPIS.toString());
        parcel.writeString (taxaCOFINS.toString());
        parcel.writeString (taxaIPI.toString());
        parcel.writeString (taxaISSQN.toString());
        parcel.writeString (cst);
        parcel.writeString (cstPis);
        parcel.writeString (cstCofins);

        parcel.writeString (exTIPI);
        parcel.writeString (tpServico);
        parcel.writeString (qtd.toString());
        parcel.writeString (precoTotal.toString());
        parcel.writeFloat (prc);
        parcel.writeInt (podeFracionar);
        parcel.writeString (unidade);
        parcel.writeString (cfop);
        parcel.writeString (qtdEstoque.toString());
        parcel.writeByte ((byte)(qtdIndisponivel ? 1 : 0));
        parcel.writeFloat (somaQtde);
    }

    /**
     * Parcelable requires this static CREATOR; Android uses it to rebuild Produto objects and
     * arrays from a parcel.
     */
    public static final Creator<Produto> CREATOR = new Creator<Produto>() {
        @Override
        public Produto createFromParcel (Parcel in) {
            return new Produto (in);
        }

        @Override
        public Produto[] newArray (int size) {
            return new Produto[size];
        }
    };
}
