/*
 * Pairs each client situation constant with a fixed numeric code.
 */
package br.com.quaneren.posmp_api.socket;

public enum SituationsEnum {
    INT(1),
    DEM(2),
    ATV(3);
    private final  int cdSituation;

    SituationsEnum(int cdSituation){
        this.cdSituation = cdSituation;
    }
}
