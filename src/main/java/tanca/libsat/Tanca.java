package tanca.libsat;

import android.content.Context;

/** @mainpage 
 *  Biblioteca LibSAT para uso com o Tanca.\n
 *  Versão 1.0.0
 *  
 *
 */

public class Tanca extends Debug {

    private Context context; /** context do aplicativo */
    private JavaUSB conexaoUSB; /* Conexão USB com o equipamento SAT */

    private static String VERSION = "1.0.0";

    private String bufferOut;
    private String bufferIn;

    /**
     * Debug settings given here are copied into each new JavaUSB that USBConnection creates, so a
     * change takes effect from the next command on.
     */
    public Tanca(Context pContext) {
        super(CONSTANTS.ERRO);
        context = pContext;
    }


    /**
     * @fn AtivarSAT
     * Ativação do equipamento SAT CF-e.
     * Comando: AtivarSAT. Ativação do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.\n
     * @param tipoCodigo Código do subcomando executado. \n
     * - de 1 a 2 caracteres.\n
     * - valores válidos: [1]\n
     * - Valor padrão: 1\n
     * @param codigoAtivacao Código de Ativação definido pelo contribuinte \n
     * para autorização de uso do equipamento SAT.\n
     * Deverá ter de 8 a 32 caracteres.\n
     * @param CNPJ Informar o CNPJ de desenvolvimento (CNPJ da procuradora)\n
     * - 14 caracteres.\n
     * - valor padrão: 00000000000000\n
     * @param Uf Código da UF do contribuinte.\n
     * - de 2 caracteres.\n
     * - valor padrão: 35\n
     * @return Retorna uma string com a resposta do equipamento ou, sem resposta, \n
     * a mensagem de erro para tentar novamente.
     */

    public String AtivarSAT(
            int numeroSessao,
            int tipoCodigo,
            String codigoAtivacao,
            String CNPJ,
            int Uf) {

        // The session number is zero-padded to at least six digits, but longer values are not cut:
        // 42 gives "000042" and 1234567 stays "1234567". %2d pads a one-digit Uf with a space, so
        // 5 gives " 5".
        bufferOut = String.format("%s%06d|%1d|%s|%s|%2d", CONSTANTS.kAtivarSat, numeroSessao, tipoCodigo, codigoAtivacao, CNPJ, Uf);
        // USBConnection sends whatever bufferOut holds, so bufferOut must be assigned first. Both
        // buffers are shared fields, so one instance runs one command at a time.
        bufferIn = USBConnection(CONSTANTS.TIMER_ATIVARSAT);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            // On no reply, this builds a reply-shaped string: the session number, this command's
            // own code, CONSTANTS.TENTE_NOVAMENTE, and empty trailing fields. Callers always get a
            // non-null string back.
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|04098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn ComunicarCertificadoICPBRASIL
     * Comando: ComunicarCertificadoICPBRASIL. Envia o certificado para o armazenamento no SAT CF-e.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Primeiro parâmetro do comando.
     * @param CertificadoAssinado Conteúdo do certificado.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ComunicarCertificadoICPBRASIL(
            int numeroSessao,
            String CNPJ,
            String CertificadoAssinado) {

        // The certificate text is placed into the pipe-separated command unchanged.
        bufferOut = String.format("%s%06d|%s|%s", CONSTANTS.kComunicarCertificadoICPBRASIL, numeroSessao, CNPJ, CertificadoAssinado);
        bufferIn = USBConnection(CONSTANTS.TIMER_ICPBRASIL);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|05098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn EnviarDadosVenda
     * Comando: EnviarDadosVenda. Envia os dados da venda e captura a respectiva resposta do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param dadosVenda String que contém os dados da venda
     * @param assinatura Segundo parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String EnviarDadosVenda(
            int numeroSessao,
            String dadosVenda,
            String assinatura) {

        // The sale data and the signature are sent unchanged between pipe separators.
        bufferOut = String.format("%s%06d|%s|%s", CONSTANTS.kEnviarDadosVenda, numeroSessao, dadosVenda, assinatura);
        bufferIn = USBConnection(CONSTANTS.TIMER_VENDA);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            // This fallback carries an extra "0000" field before the message, so the message sits
            // one field later than in most other fallbacks.
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|06098|0000|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn CancelarUltimaVenda
     * Comando: CancelarUltimaVenda. Envia os dados de cancelamento e captura a respectiva resposta do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param ChaveAcesso Chave de Acesso do CF-e a ser cancelado.
     * @param dadosCancelamento String que contém os dados de cancelamento
     * @param assinatura Terceiro parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String CancelarUltimaVenda(
            int numeroSessao,
            String ChaveAcesso,
            String dadosCancelamento,
            String assinatura) {

        bufferOut = String.format("%s%06d|%s|%s|%s", CONSTANTS.kCancelarUltimaVenda, numeroSessao, ChaveAcesso, dadosCancelamento, assinatura);
        bufferIn = USBConnection(CONSTANTS.TIMER_CANCELAMENTO);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            // As in EnviarDadosVenda, this fallback has the extra "0000" field before the message.
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|07098|0000|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }

    /**
     * @fn ConsultarSAT
     * Comando: ConsultarSAT. Consulta o status do equipamento de SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ConsultarSAT(int numeroSessao) {
        // This is the only command with no fields after the session number.
        bufferOut = String.format("%s%06d", CONSTANTS.kConsultarSAT, numeroSessao);
        bufferIn = USBConnection(CONSTANTS.TIMER_CONSULTARSAT);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|08098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn TesteFimAFim
     * Comando: TesteFimAFim. Comando exclusivo para testes das rotinas Fim-a-fim da emissão da CF-e.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param dadosVenda Primeiro parâmetro do comando.
     * @param assinatura Segundo parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String TesteFimAFim(
            int numeroSessao,
            String dadosVenda,
            String assinatura) {

        bufferOut = String.format("%s%06d|%s|%s", CONSTANTS.kTesteFimAFim, numeroSessao, dadosVenda, assinatura);
        bufferIn = USBConnection(CONSTANTS.TIMER_TESTEFIMAFIM);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|09098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn ConsultarStatusOperacional
     * Comando: ConsultarStatusOperacional. Consulta o status operacional do equipamento de SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ConsultarStatusOperacional(
            int numeroSessao,
            String CNPJ) {

        bufferOut = String.format("%s%06d|%s", CONSTANTS.kConsultarStatusOperacional, numeroSessao, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_CONSULTARSTATUS);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|10098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn ConsultarNumeroSessao
     * Comando: ConsultarNumeroSessao. Consulta a resposta de uma sessão anterior,
     * com até 3 tentativas.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @param NumSess Número de Sessao que você deseja consultar.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ConsultarNumeroSessao(
            int numeroSessao,
            String CNPJ,
            int NumSess) {

        // Counting starts at 1 and is incremented before each send, so the loop makes at most
        // three attempts.
        int Tentativas = 1;

        // repete enquanto não houver resposta do equipamento
        while (Tentativas <= 3) {
            Tentativas++;
            // Each attempt resends the same session number. The queried session is zero-padded, so
            // 7 gives "000007".
            bufferOut = String.format("%s%06d|%s|%06d", CONSTANTS.kConsultarNumeroSessao, numeroSessao, CNPJ, NumSess);
            // This uses the same timeout constant as ConsultarStatusOperacional.
            bufferIn = USBConnection(CONSTANTS.TIMER_CONSULTARSTATUS);
            if ((bufferIn == null) || (bufferIn.isEmpty())) {
                // The fallback is kept only if every attempt fails. A later reply replaces it and
                // ends the loop.
                bufferIn = String.format("%06d%s%s%s", numeroSessao, "|11098|", CONSTANTS.TENTE_NOVAMENTE, "||");
                try {
                    // The pause runs after each empty reply, including the third, which adds 10 ms
                    // before the fallback is returned.
                    Thread.sleep(10);
                } catch (InterruptedException ex) {
                    // An interrupt only cuts the pause short. The attempts continue.
                    ex.printStackTrace();
                }
            } else break;

        }


        return bufferIn;
    }

    /**
     * @fn ConfigurarInterfaceDeRede
     * Comando: ConfigurarInterfaceDeRede. Configura a interface de rede do equipamento.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param DadosConfigInterfaceRede Dados de configuração da interface de rede.
     * @param CNPJ Segundo parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ConfigurarInterfaceDeRede(
            int numeroSessao,
            String DadosConfigInterfaceRede,
            String CNPJ) {

        bufferOut = String.format("%s%06d|%s|%s", CONSTANTS.kConfigurarInterfaceDeRede, numeroSessao, DadosConfigInterfaceRede, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_CONFIGURARREDE);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|12098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }

    /**
     * @fn AssociarAssinatura
     * Comando: AssociarAssinatura. Associando assinatura do aplicativo comercial.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ_SW Primeiro parâmetro do comando.
     * @param CNPJ_Adm Segundo parâmetro do comando.
     * @param Assinatura Assinatura do aplicativo comercial.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String AssociarAssinatura(
            int numeroSessao,
            String CNPJ_SW,
            String CNPJ_Adm,
            String Assinatura) {

        bufferOut = String.format("%s%06d|%s|%s|%s", CONSTANTS.kAssociarAssinatura, numeroSessao, CNPJ_SW, CNPJ_Adm, Assinatura);
        bufferIn = USBConnection(CONSTANTS.TIMER_ASSOCIARASSINATURA);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|13098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn AtualizarSoftwareSAT
     * Comando: AtualizarSoftwareSAT. Atualizando código do Software Básico do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String AtualizarSoftwareSAT(
            int numeroSessao,
            String CNPJ)
    {

        bufferOut = String.format("%s%06d|%s", CONSTANTS.kAtualizarSoftwareSAT, numeroSessao, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_ATUALIZARSOFTWARE);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|14098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn ExtrairLogs
     * Comando: ExtrairLogs. Extraindo os logs gravados no equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String ExtrairLogs(
            int numeroSessao,
            String CNPJ) {

        bufferOut = String.format("%s%06d|%s", CONSTANTS.kExtrairLogs, numeroSessao, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_EXTRAIRLOGS);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|15098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;

    }


    /**
     * @fn BloquearSAT
     * Comando: BloquearSAT. Bloqueia a operação do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String BloquearSAT(
            int numeroSessao,
            String CNPJ) {

        bufferOut = String.format("%s%06d|%s", CONSTANTS.kBloquearSAT, numeroSessao, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_BLOQUEARSAT);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|16098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn DesbloquearSAT
     * Comando: DesbloquearSAT. Desbloqueia a operação do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param CNPJ Parâmetro do comando.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String DesbloquearSAT(
            int numeroSessao,
            String CNPJ) {

        bufferOut = String.format("%s%06d|%s", CONSTANTS.kDesbloquearSAT, numeroSessao, CNPJ);
        bufferIn = USBConnection(CONSTANTS.TIMER_DESBLOQUEARSAT);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|17098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    /**
     * @fn TrocarCodigoDeAtivacao
     * Comando: TrocarCodigoDeAtivacao. Troca o código de ativação do equipamento SAT.
     * @param numeroSessao Número aleatório que identifica unicamente cada requisição.
     * @param codigoAtivacao Código de ativação atual.
     * @param tipoCodigo Tipo de Código de ativação.
     * @param codigoNovo Código de ativação Novo.
     * @param codigoConfirmacao Confirmação do novo Código de ativação.
     * @return Retorna uma string com a resposta do equipamento
     */

    public String TrocarCodigoDeAtivacao(
            int numeroSessao,
            String codigoAtivacao,
            int tipoCodigo,
            String codigoNovo,
            String codigoConfirmacao) {

        // %1d sets no upper width, so a two-digit tipoCodigo such as 10 is sent as "10".
        bufferOut = String.format("%s%06d|%s|%1d|%s|%s", CONSTANTS.kTrocarCodigoDeAtivacao, numeroSessao, codigoAtivacao, tipoCodigo, codigoNovo, codigoConfirmacao);
        bufferIn = USBConnection(CONSTANTS.TIMER_TROCARCODIGOATIVACAO);
        if ((bufferIn == null) || (bufferIn.isEmpty())) {
            bufferIn = String.format("%06d%s%s%s", numeroSessao, "|18098|", CONSTANTS.TENTE_NOVAMENTE, "||");
        }
        return bufferIn;
    }


    @Override
    public void setDebugDir(String pDebugDir) {
        super.setDebugDir(pDebugDir);
    }

    /**
     * @fn USBConnection
     * Envia um buffer de caracteres para o equipamento Tanca utilizando USB
     * @param Timer Tempo de Timout da Conexão
     * @return Retorna uma string que contém a resposta do equipamento
     */
    private String USBConnection(int Timer) {
        // This sends bufferOut and blocks until the worker thread ends, then returns its received
        // data, which may be null or empty. Callers replace such a result with their fallback.
        String RetorndoUSBString;

        // A fresh JavaUSB is built per command, so no device state carries over between commands.
        conexaoUSB = new JavaUSB(context);
        conexaoUSB.setDebugDir(super.getDebugDir());
        conexaoUSB.setDebugLevel(super.getDebugLevel());
        // Data, timeout and debug settings are set before openDevice and before the thread starts,
        // so the worker sees them from its first step.
        conexaoUSB.setSendData(bufferOut);
        conexaoUSB.setTimeout(Timer);
        conexaoUSB.openDevice();
        Thread oJavaUSBthread = new Thread(conexaoUSB);
        oJavaUSBthread.start();

        // The state is polled every 100 ms, so a reply can wait up to about 100 ms more before it
        // is read.
        while (oJavaUSBthread.getState() != Thread.State.TERMINATED) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupt only ends the current sleep, and polling goes on until the thread
                // has terminated.
                ex.printStackTrace();
            }
        }

        // The data is read before closeDevice, after the worker thread has finished.
        RetorndoUSBString = conexaoUSB.getRecvData();
        conexaoUSB.closeDevice();
        return RetorndoUSBString;
    }

}
