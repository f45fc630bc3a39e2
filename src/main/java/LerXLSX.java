import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Esta classe exemplifica o uso da API POI para ler arquivos XLSX e grava em um arquivo TXT apenas os dados que estao contidos nas celulas sem a
 * formatacao da mesma.
 */

public class LerXLSX {

    /**
     * 
     * @param caminhoArqXLSX
     *            caminho do arquivo que se vai ler.
     * @param caminhoArqTXT
     *            caminho do arquivo formatado.
     * @param formata
     *            indica se e para haver formatacao no arquivo (s=sim)/(n=nao).
     * @throws IOException
     */

    public static void lerArquivoXLSX(String caminhoArqXLSX, String caminhoArqTXT, String formata) throws IOException{
    	// leitura do arquivo
    	PrintStream arqSaidaTXT = new PrintStream(caminhoArqTXT, "ISO-8859-1");
	try {
	    InputStream arqXLSXLeitura = new FileInputStream(caminhoArqXLSX);
	    XSSFWorkbook wb = new XSSFWorkbook(arqXLSXLeitura);

	    // Only the sheet named "Lista" is read. If it is missing, getSheet returns null and the
	    // next line throws NullPointerException.
	    XSSFSheet sheet = wb.getSheet("Lista");
	    Iterator<?> rows = sheet.rowIterator();

	    while (rows.hasNext()) { // percorre linha por linha.
		String linha = "";
		XSSFRow row = (XSSFRow) rows.next();
		Iterator<?> cells = row.cellIterator();
		while (cells.hasNext()) { //percorre celula por celula.
		    XSSFCell cell = (XSSFCell) cells.next();
		    // Only string and numeric cells are written. Formula, boolean and blank cells add
		    // nothing, not even the "|", so later values shift left in the line.
		    if (cell.getCellType() == Cell.CELL_TYPE_STRING) {
			linha += (cell.getStringCellValue() + "|");
		    } else if (cell.getCellType() == Cell.CELL_TYPE_NUMERIC) {
			// Numbers use the Double text form, so 5 becomes "5.0".
			linha += (cell.getNumericCellValue() + "|");
		    }
		}
		// Rows with no string or numeric cell produce no output line.
		if(!linha.isEmpty()){
		    arqSaidaTXT.println(linha);
		}
	    }
	    // The output is closed before formataArquivo reopens the same path for reading and then
	    // overwrites it.
	    arqSaidaTXT.close();
	    arqXLSXLeitura.close();
	    // formatacao do arquivo
	    if(formata.equals("s")){
		// Formatting runs only when formata is exactly "s". Any other value leaves the
		// pipe-delimited file as written.
		formataArquivo(caminhoArqTXT);	        
	    }
	} catch (FileNotFoundException e) {
	    arqSaidaTXT.close();
	    e.printStackTrace();
	}
    }
    
    public static void formataArquivo(String arquivoTXT){
	try {
	    // formatando o arquivo para uma nova linha de linha por linha caso exista coluna.
	    StringBuilder dados = new StringBuilder();
	    // leitura
	    BufferedReader leitor = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoTXT), "ISO-8859-1"));
	    // percorrer linha por linha do arquivo original.
	    for (String linhaArquivo = leitor.readLine(); linhaArquivo != null; linhaArquivo = leitor.readLine()) {
		// Each input line "A|B|C|D|" becomes the lines "A;B;C" and "A;B;D". Fields that are blank
		// after trim are skipped, and split drops the trailing empty field left by the final "|".
		// separa a linha em varias outras.
		// as 2 primeiras colunas sao repetidas em cada nova linha gerada.
		String[] split = linhaArquivo.split(Pattern.quote("|"));
		// A line with a single field has no second column and generates no line.
		String primeiraString = split[0];
		String segundaString = split.length > 1 ? split[1] : "";
		// ler todas as colunas, exceto as duas primeiras ("A|B|C|A|" gives "A;B;C" and "A;B;A").
		for (int i = 2; i < split.length; i++) {
		    String linha = split[i];
		    String impressao = primeiraString + ";" + segundaString + ";" + linha;
		    if (linha.trim().length() != 0) 
			dados.append(impressao + (System.getProperty("line.separator")));
		}
	    }
	    leitor.close();
	    PrintStream arquivoFormat = new PrintStream(arquivoTXT, "ISO-8859-1");
	    // println adds one more line separator after the content, and excluiLinhasVazias removes
	    // that blank line.
	    arquivoFormat.println(dados);
	    arquivoFormat.close();
		// excluindo linhas vazias.
		excluiLinhasVazias(arquivoTXT);
	} catch (IOException e) {
	    e.printStackTrace();
	}
    }

    public static void excluiLinhasVazias(String arquivoTemp) throws IOException {
	List<String> lista = new ArrayList<String>(); // cria-se uma lista que substituira as linhas modificadas
	// realiza a leitura de cada linha do arquivo original
	try {
	    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arquivoTemp), "ISO-8859-1"));
	    String buf; // conterah uma linha
	    while ((buf = reader.readLine()) != null) {
		// armazena o texto a ser mantido em uma lista
		if (!buf.trim().isEmpty()) {
		    lista.add(buf);
		}
	    }
	    reader.close();
	    // Reescreve todo o conteudo no arquivo
	    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(arquivoTemp), "ISO-8859-1"));
	    
	    // Kept lines are joined with "\n", and the file ends without a trailing line break.
	    for (int i = 0; i < lista.size(); i++) {
		String linha = lista.get(i);
		if (i == 0) {
		    if(!linha.trim().isEmpty()) writer.print(linha); // para nao colocar quebra de linha na primeira linha.
		} else {
		    if(!linha.trim().isEmpty()) writer.print("\n" + linha); // adiciona quebra de linha se nao for a primeira linha.
		}
	    }
	    writer.close(); // fecha a conexao com o arquivo
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	}
    }

    public static void main(String[] args) throws IOException {
	String caminhoArqXLSX = "C:/sisdia/planilhaTeste2.xlsx"; // entrada xlsx.
	String caminhoArqTXT = "C:/sisdia/tmp_cmcatnat.txt"; // saida txt.
	lerArquivoXLSX(caminhoArqXLSX, caminhoArqTXT, "s");
    }

}
