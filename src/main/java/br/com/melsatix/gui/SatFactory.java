/*
 * Picks one of two SAT drivers behind the SatI interface: SatUrano wraps the SAT class over a
 * CanalUSB channel, and SatTanca wraps Tanca. Both keep one session counter stored in
 * ConfiguracoesDB under "session.number". Each SatI call reads the stored number, passes it to the
 * driver, then stores the next value, so every call uses up one number, including the probe calls
 * made by getSatInstance.
 */
package br.com.melsatix.gui;

import android.content.Context;

import br.com.melsatix.db.ConfiguracoesDB;

import com.ixbefen.sat.comunica.CanalUSB;
import com.ixbefen.sat.comunica.SAT;

import tanca.libsat.Tanca;

public class SatFactory {

    private SatFactory() {
    }

    /**
     * Probes SatUrano first with consultarSAT and keeps it only when the second "|"-separated
     * field of the reply equals the fixed code. Otherwise it builds and probes SatTanca and
     * returns it whatever that reply was. A reply without a "|" throws
     * ArrayIndexOutOfBoundsException at the split index.
     */
    public static SatI getSatInstance(Context context) {
        SatI satI;

        satI = new SatUrano(context);
        String status = satI.consultarSAT();
        String statusId = status.split("\\|")[1];
        if(statusId.equals("08000")) {
            return satI;
        }
        satI = new SatTanca(context);
        status = satI.consultarSAT();
        statusId = status.split("\\|")[1];
        if(statusId.equals("08000")) {
        }
        return satI;
    }

    private static int getNumeroSessao() {
        // Passes "0" as the second argument. A stored value that is not numeric makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(ConfiguracoesDB.obter("session.number", "0"));
    }

    /**
     * Takes the number that was just used and stores the next one. Past 99999999 it wraps to 100:
     * after 99999999 is used, 100000000 becomes 100, so stored values never exceed eight digits.
     */
    private static void setNumeroSessao(int numeroSessao) {
        numeroSessao++;
        if (numeroSessao > 99999999)
            numeroSessao = 100;
        ConfiguracoesDB.salvar("session.number", String.valueOf(numeroSessao));
    }

    /**
     * Both drivers return their replies as raw strings, which callers parse themselves.
     */
    public interface SatI {

        String consultarSAT();

        String consultarStatusOperacional(String codigoAtivacao);

        String ativarSAT(int tipoCertificado, String codigoAtivacao, String CNPJ, int cUF);

        String associarAssinatura(String codigoAtivacao, String CNPJ, String assinaturaAC);

        String trocarCodigoDeAtivacao(String codigoAtivacao, int opcao, String novoCodigoAtivacao, String confNovoCodigoAtivacao);

        String desbloquearSAT(String codigoAtivacao);

        String enviarDadosVenda(String dadosVenda, String codigoAtivacao);

        String cancelarUltimaVenda(String chaveCFe, String dadosCancelamento, String codigoAtivacao);

        String getVersaoDadosEnt();
    }

    /**
     * Returned unchanged by both implementations.
     */
    private final static String VERSAO_DADOS_ENT = "0.08";

    private static class SatUrano implements SatI {

        private final SAT sat;

        public SatUrano(Context context) {
            sat = new SAT(new CanalUSB(context));
        }

        @Override
        public String consultarSAT() {
            // Reads, calls, then saves. If the driver call throws, the counter is not advanced.
            // Every method of this class and SatTanca follows this same order.
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.ConsultarSAT(sessao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String consultarStatusOperacional(String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.ConsultarStatusOperacional(sessao, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String ativarSAT(int tipoCertificado, String codigoAtivacao, String CNPJ, int cUF) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.AtivarSAT(sessao, tipoCertificado, codigoAtivacao, CNPJ, cUF);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String associarAssinatura(String codigoAtivacao, String CNPJ, String assinaturaAC) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.AssociarAssinatura(sessao, codigoAtivacao, CNPJ, assinaturaAC);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String trocarCodigoDeAtivacao(String codigoAtivacao, int opcao, String novoCodigoAtivacao, String confNovoCodigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.TrocarCodigoDeAtivacao(sessao, codigoAtivacao, opcao, novoCodigoAtivacao, confNovoCodigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String desbloquearSAT(String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.DesbloquearSAT(sessao, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String enviarDadosVenda(String dados, String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.EnviarDadosVenda(sessao, dados, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String cancelarUltimaVenda(String chaveCFe, String dados, String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.CancelarUltimaVenda(sessao, chaveCFe, dados, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String getVersaoDadosEnt() {
            return VERSAO_DADOS_ENT;
        }
    }

    private static class SatTanca implements SatI {

        private final Tanca sat;

        /**
         * Same session-number handling as SatUrano, but delegating to Tanca, which is built from
         * the context alone.
         */
        public SatTanca(Context context) {
            sat = new Tanca(context);
        }

        @Override
        public String consultarSAT() {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.ConsultarSAT(sessao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String consultarStatusOperacional(String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.ConsultarStatusOperacional(sessao, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String ativarSAT(int tipoCertificado, String codigoAtivacao, String CNPJ, int cUF) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.AtivarSAT(sessao, tipoCertificado, codigoAtivacao, CNPJ, cUF);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String associarAssinatura(String codigoAtivacao, String CNPJ, String assinaturaAC) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.AssociarAssinatura(sessao, codigoAtivacao, CNPJ, assinaturaAC);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String trocarCodigoDeAtivacao(String codigoAtivacao, int opcao, String novoCodigoAtivacao, String confNovoCodigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.TrocarCodigoDeAtivacao(sessao, codigoAtivacao, opcao, novoCodigoAtivacao, confNovoCodigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String desbloquearSAT(String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.DesbloquearSAT(sessao, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String enviarDadosVenda(String dados, String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.EnviarDadosVenda(sessao, dados, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String cancelarUltimaVenda(String chaveCFe, String dados, String codigoAtivacao) {
            int sessao = SatFactory.getNumeroSessao();
            String retorno = sat.CancelarUltimaVenda(sessao, chaveCFe, dados, codigoAtivacao);
            setNumeroSessao(sessao);
            return retorno;
        }

        @Override
        public String getVersaoDadosEnt() {
            return VERSAO_DADOS_ENT;
        }
    }

    private static class SatElgin {
    }
}
