package jalraVio.nfse;

/**
 * Kind of the registration number in the matching *_cnpj_cpf field. Gson writes the constant's
 * name.
 */
public enum PessoaTipoInscricao {
    CPF,
    CNPJ
}
