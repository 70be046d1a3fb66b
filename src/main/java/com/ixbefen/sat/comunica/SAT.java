package com.ixbefen.sat.comunica;

import tanca.libsat.CONSTANTS;

/**
 * The SAT command set, built as tanca.libsat.Tanca builds it ("|code|session|args"), but sent
 * through a Canal. When no reply comes, each command returns a reply-shaped text with its own
 * "098" code and CONSTANTS.TENTE_NOVAMENTE, as Tanca does, so a reply always holds '|'.
 */
public class SAT {
    private Canal canal;

    public SAT(Canal canal) {
        this.canal = canal;
    }

    public String AtivarSAT(int numeroSessao, int tipoCodigo, String codigoAtivacao, String CNPJ, int Uf) {
        return envia(numeroSessao, String.format("%s%06d|%1d|%s|%s|%2d", CONSTANTS.kAtivarSat, numeroSessao, tipoCodigo, codigoAtivacao, CNPJ, Uf), "|04098|");
    }

    public String EnviarDadosVenda(int numeroSessao, String dadosVenda, String assinatura) {
        return envia(numeroSessao, String.format("%s%06d|%s|%s", CONSTANTS.kEnviarDadosVenda, numeroSessao, dadosVenda, assinatura), "|06098|0000|");
    }

    public String CancelarUltimaVenda(int numeroSessao, String ChaveAcesso, String dadosCancelamento, String assinatura) {
        return envia(numeroSessao, String.format("%s%06d|%s|%s|%s", CONSTANTS.kCancelarUltimaVenda, numeroSessao, ChaveAcesso, dadosCancelamento, assinatura), "|07098|0000|");
    }

    public String ConsultarSAT(int numeroSessao) {
        return envia(numeroSessao, String.format("%s%06d", CONSTANTS.kConsultarSAT, numeroSessao), "|08098|");
    }

    public String ConsultarStatusOperacional(int numeroSessao, String CNPJ) {
        return envia(numeroSessao, String.format("%s%06d|%s", CONSTANTS.kConsultarStatusOperacional, numeroSessao, CNPJ), "|10098|");
    }

    public String AssociarAssinatura(int numeroSessao, String CNPJ_SW, String CNPJ_Adm, String Assinatura) {
        return envia(numeroSessao, String.format("%s%06d|%s|%s|%s", CONSTANTS.kAssociarAssinatura, numeroSessao, CNPJ_SW, CNPJ_Adm, Assinatura), "|13098|");
    }

    public String DesbloquearSAT(int numeroSessao, String CNPJ) {
        return envia(numeroSessao, String.format("%s%06d|%s", CONSTANTS.kDesbloquearSAT, numeroSessao, CNPJ), "|17098|");
    }

    public String TrocarCodigoDeAtivacao(int numeroSessao, String codigoAtivacao, int tipoCodigo, String codigoNovo, String codigoConfirmacao) {
        return envia(numeroSessao, String.format("%s%06d|%s|%1d|%s|%s", CONSTANTS.kTrocarCodigoDeAtivacao, numeroSessao, codigoAtivacao, tipoCodigo, codigoNovo, codigoConfirmacao), "|18098|");
    }

    /**
     * @param semResposta the code fields of the reply made up when the channel brings none
     */
    private String envia(int numeroSessao, String comando, String semResposta) {
        String resposta = canal.envia(comando, numeroSessao);
        if ((resposta == null) || (resposta.isEmpty())) {
            resposta = String.format("%06d%s%s%s", numeroSessao, semResposta, CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return resposta;
    }
}
