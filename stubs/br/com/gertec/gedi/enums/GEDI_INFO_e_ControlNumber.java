// Stand-in for the Gertec GEDI SDK: which control number to read.
package br.com.gertec.gedi.enums;

public enum GEDI_INFO_e_ControlNumber {
    SN
}
