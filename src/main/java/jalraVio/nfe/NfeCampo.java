/*
 * Models a field as a classe number plus a path, with two concrete kinds: NfeCampoGrupos holds a
 * list of NfeGrupo and NfeCampoValor holds one string value. Both constructors set the shared
 * state through the base setters.
 */
package jalraVio.nfe;

import java.util.ArrayList;

public abstract class NfeCampo
{
	private int classe;
	private String path;
	
	public int getClasse() { return classe; }
	public void setClasse(int value) { classe = value; }
	
	public String getPath() { return path; }
	public void setPath(String value) { path = value; }
	
	static public class NfeCampoGrupos extends NfeCampo
	{
		private ArrayList<NfeGrupo> grupos;
		
		public NfeCampoGrupos(int classe,String path)
		{
			this.setClasse(classe);
			this.setPath(path);
			this.grupos = new ArrayList<NfeGrupo>();
		}
		
		/**
		 * Returns the live list, which starts empty, so callers fill it through this getter.
		 */
		public ArrayList<NfeGrupo> getGrupos() { return grupos; }
	}
	
	static public class NfeCampoValor extends NfeCampo
	{
		private String valor;
		
		public NfeCampoValor(int classe,String path,String valor)
		{
			this.setClasse(classe);
			this.setPath(path);
			this.setValor(valor);
		}
		
		public String getValor() { return valor; }
		public void setValor(String value) { valor = value; }
	}
}
