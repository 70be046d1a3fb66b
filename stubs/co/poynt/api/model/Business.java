// Stand-in for the Poynt API model: the merchant's business (the app reads none of its fields).
package co.poynt.api.model;

public class Business {
}
