package br.com.melsatix.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class Money {

    private static final DecimalFormat df;
    private BigDecimal val;

    private int defaultPrecision = 2;
    private int defaultSignif = 2;
    private String defaultPattern = "##,##0.00";

    static {
        Locale.setDefault(new Locale("pt", "BR"));
        df = (DecimalFormat) NumberFormat.getInstance();
        df.setRoundingMode(RoundingMode.DOWN);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância padrão 2.
     *
     * @param val
     */
    public Money(float val) {
        this.val = new BigDecimal(String.valueOf(val));
    }

    /**
     * Cria uma nova instância usando a precisão e signficância passada.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     */
    public Money(float val, int precision) {
        this.val = new BigDecimal(String.valueOf(val));
        this.defaultPrecision = precision;
        this.defaultSignif = precision;
        setPattern(precision, precision);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância passadas.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     * @param significance Quantidade de casa decimais a serem usadas sempre, independente de ter algum valor diferente de zero.
     */
    public Money(float val, int precision, int significance) {
        this.val = new BigDecimal(String.valueOf(val));
        this.defaultPrecision = precision;
        if (significance < precision) {
            this.defaultSignif = significance;
        } else {
            this.defaultSignif = precision;
        }
        setPattern(precision, defaultSignif);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância padrão.
     *
     * @param val
     */
    public Money(String val) {
        if (val == null || val.length() == 0) {
            val = "0";
        }
        val = val.replace(',', '.');
        int idx = val.lastIndexOf('.');
        String formated = val;
        if (idx != -1) {
            formated = val.substring(0, idx).replace(".", "");
            formated += val.substring(idx, val.length());
        }
        this.val = new BigDecimal(formated);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância passadas.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     */
    public Money(String val, int precision) {
        if (val == null || val.length() == 0) {
            val = "0";
        }
        val = val.replace(',', '.');
        int idx = val.lastIndexOf('.');
        String formated = val;
        if (idx != -1) {
            formated = val.substring(0, idx).replace(".", "");
            formated += val.substring(idx, val.length());
        }
        this.val = new BigDecimal(formated);
        this.defaultPrecision = precision;
        this.defaultSignif = precision;
        setPattern(precision, precision);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância passadas.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     * @param significance Quantidade de casa decimais a serem usadas sempre, independente de ter algum valor diferente de zero.
     */
    public Money(String val, int precision, int significance) {
        if (val == null || val.length() == 0) {
            val = "0";
        }
        val = val.replace(',', '.');
        int idx = val.lastIndexOf('.');
        String formated = val;
        if (idx != -1) {
            formated = val.substring(0, idx).replace(".", "");
            formated += val.substring(idx, val.length());
        }
        this.val = new BigDecimal(formated);
        this.defaultPrecision = precision;
        if (significance < precision) {
            this.defaultSignif = significance;
        } else {
            this.defaultSignif = precision;
        }
        setPattern(precision, defaultSignif);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância padrão 2.
     *
     * @param val
     */
    public Money(BigDecimal val) {
        this.val = val;
    }

    /**
     * Cria uma nova instância usando a precisão passada.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     */
    public Money(BigDecimal val, int precision) {
        this.val = val;
        this.defaultPrecision = precision;
        this.defaultSignif = precision;
        setPattern(precision, precision);
    }

    /**
     * Cria uma nova instância usando a precisão e signficância passadas.
     *
     * @param val
     * @param precision Quantidade de casas após a vírgula.
     * @param significance Quantidade de casa decimais a serem usadas sempre, independente de ter algum valor diferente de zero.
     */
    public Money(BigDecimal val, int precision, int significance) {
        this.val = val;
        this.defaultPrecision = precision;
        if (significance < precision) {
            this.defaultSignif = significance;
        } else {
            this.defaultSignif = precision;
        }
        setPattern(precision, defaultSignif);
    }

    /**
     * Define a máscara de exibição padrão.
     *
     * @param precision Quantidade de casas após o ponto (e não vírgula).
     * @param significance Quantidade de casas que serão mostradas independente de ter algum outro valor diferente de zero.
     */
    private void setPattern(int precision, int significance) {
        defaultPattern = "##,##0";
        String aux = "";
        for (int i = 0; i < significance; i++) {
            aux += "0";
        }
        for (int i = 0; i < precision - significance; i++) {
            aux += "#";
        }
        if (aux.length() > 0) {
            defaultPattern += "." + aux;
        }
    }

    /**
     * Retorna o objeto BigDecimal usado internamente para representar o valor monetário.
     *
     * @return
     */
    public BigDecimal getVal() {
        return val;
    }

    /**
     * Retorna uma nova instância com o mesmo valor mas o sinal invertido.
     *
     * @return
     */
    public Money negate() {
        return new Money(this.val.negate(), defaultPrecision, defaultSignif);
    }

    /**
     * Retorna uma nova instância contendo a soma dos valores.
     *
     * @param val
     * @return
     */
    public Money add(Money val) {
        return add(val.getVal());
    }

    /**
     * Retorna uma nova instância contendo a soma dos valores.
     *
     * @param val
     * @return
     */
    public Money add(long val) {
        return add(new Money(val, defaultPrecision, defaultSignif));
    }

    /**
     * Retorna uma nova instância contendo a soma dos valores.
     *
     * @param val
     * @return
     */
    public Money add(float val) {
        return add(new Money(val, defaultPrecision, defaultSignif));
    }

    /**
     * Retorna uma nova instância contendo a soma dos valores.
     *
     * @param val
     * @return
     */
    public Money add(BigDecimal val) {
        return new Money(this.val.add(val), defaultPrecision, defaultSignif);
    }

    /**
     * Retorna uma nova instância contendo o produto da operação.
     *
     * @param val
     * @return
     */
    public Money mult(Money val) {
        return mult(val.getVal());
    }

    /**
     * Retorna uma nova instância contendo o produto da operação.
     *
     * @param val
     * @return
     */
    public Money mult(long val) {
        return mult(new Money(val, defaultPrecision, defaultSignif));
    }

    /**
     * Retorna uma nova instância contendo o produto da operação.
     *
     * @param val
     * @return
     */
    public Money mult(float val) {
        return mult(new Money(val, defaultPrecision, defaultSignif));
    }

    /**
     * Retorna uma nova instância contendo o produto da operação.
     *
     * @param val
     * @return
     */
    public Money mult(BigDecimal val) {
        return new Money(this.val.multiply(val), defaultPrecision, defaultSignif);
    }

    /**
     * Converte o valor para int usando a precisão padrão.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public int toInt() {
        return Integer.parseInt(toString().replace(".", "").replace(",", ""));
    }

    /**
     * Converte o valor para int usando a precisão informada.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @param precision
     * @return
     */
    public int toInt(int precision) {
        return Integer.parseInt(toString(precision, precision).replace(".", "").replace(",", ""));
    }

    /**
     * Converte o valor para float usando a precisão padrão.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public float toFloat() {
        return Float.parseFloat(toString().replace(".", "").replace(',', '.'));
    }

    /**
     * Converte o valor para float usando a precisão informada.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public float toFloat(int precision) {
        return Float.parseFloat(toString(precision, precision).replace(".", "").replace(',', '.'));
    }

    /**
     * Converte o valor para float usando o RoundingMode informado,
     * e a precisão padrão.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @param rm
     * @return
     */
    public float toFloat(RoundingMode rm) {
        RoundingMode old = df.getRoundingMode();
        try {
            df.setRoundingMode(rm);
            return Float.parseFloat(toString().replace(".", "").replace(',', '.'));
        } finally {
            df.setRoundingMode(old);
        }
    }

    /**
     * Converte o valor para long usando a precisão padrão.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public long toLong() {
        return Long.parseLong(toString().replace(".", "").replace(",", ""));
    }

    /**
     * Converte o valor para long usando a precisão informada.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public long toLong(int precision) {
        return Long.parseLong(toString(precision, precision).replace(".", "").replace(",", ""));
    }

    /**
     * Compara o objeto atual com o valor informado.
     *
     * @param val
     * @return
     */
    public int compareTo(Money val) {
        return this.val.compareTo(val.getVal());
    }

    /**
     * Compara o objeto atual com o valor informado.
     *
     * @param val
     * @return
     */
    public int compareTo(float val) {
        return compareTo(new Money(val));
    }

    /**
     * Converte o valor para String usando a precisão padrão.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    @Override
    public String toString() {
        return toString(this.defaultPattern);
    }

    /**
     * Converte o valor para String usando o padrão informado.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public String toString(String pattern) {
        df.applyPattern(pattern);
        return df.format(this.val);
    }

    /**
     * Converte o valor para String usando a precisão e significância informadas.
     *
     * Importante: caso o valor tenha casas decimais (precisão), elas serão consideradas.
     *
     * @return
     */
    public String toString(int precision, int significance) {
        String aux = "";
        for (int i = 0; i < significance; i++) {
            aux += "0";
        }
        for (int i = 0; i < precision - significance; i++) {
            aux += "#";
        }
        String temp = "##,##0";
        if (aux.length() > 0) {
            temp += "." + aux;
        }
        df.applyPattern(temp);
        return df.format(this.val);
    }

}
