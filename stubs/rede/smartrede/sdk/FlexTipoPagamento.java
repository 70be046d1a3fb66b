// Stand-in for the Rede SmartRede SDK: the kind of card payment asked for.
package rede.smartrede.sdk;

public enum FlexTipoPagamento {
    CREDITO_A_VISTA, CREDITO_PARCELADO, CREDITO_PARCELADO_EMISSOR, DEBITO, VOUCHER
}
