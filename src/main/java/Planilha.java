import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class Planilha {
    private HSSFWorkbook wb;
    private InputStream is;
    private String nomePlanilhaOrigem;
    private static final String VERSAO = "1.0.0 (22/10/12)";
    /**
     * Only "w" makes fechaPlanilha write the workbook; any other value just closes the input.
     */
    private String modo; // 'r'(read) ou 'w'(write)

    public Planilha(String modo) {
	this.modo = modo;
    }

    // abre a planilha .xls informada.

    public String abrePlanilha(String nomePlanilhaOrigem) {
	try {
	    this.nomePlanilhaOrigem = nomePlanilhaOrigem;
	    // abre o arquivo .xls para leitura
	    is = new FileInputStream(nomePlanilhaOrigem);
	    // le a estrutura do arquivo aberto
	    POIFSFileSystem fs = new POIFSFileSystem(is);
	    // cria o modelo que representa o arquivo
	    wb = new HSSFWorkbook(fs);

	    return "OK";
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	} catch (IOException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}
    }

    // referenciandoCelula por Letra(nomeFolha, linha, celula, valor, tipo(T ou N)).
    public String gravaCelula(String folha, int linha, String codigoCelula, String valor, String tipo) {
	int celula = 0;
	int n = codigoCelula.length();
	for (int i = 0; i < n; i++) {
	    // This converts column letters to a 1-based number, so "AB" gives 1*26 + 2 = 28. Only
	    // uppercase A to Z give meaningful results, and the double from Math.pow is narrowed back
	    // to int by +=.
	    celula += (codigoCelula.charAt(i) - 'A' + 1) * Math.pow(26, n - 1 - i);
	}	
	return gravaCelula(folha, linha, celula, valor, tipo);
    }
    
    // ReferenciandoCelula por numero(nomeFolha, linha, celula, valor, tipo(T ou N)).
    public String gravaCelula(String folha, int linha, int celula, String valor, String tipo) {
	try {
	    HSSFSheet sheet = wb.getSheet(folha);
	    if (sheet == null) {
		throw new Exception(String.format("folha '%s' não encontrada na planilha", folha));
	    }
	    // linha and celula are 1-based, while POI indexes from 0. Only rows and cells that already
	    // exist are written; none are created.
	    HSSFRow row = sheet.getRow(linha - 1);
	    if (row == null) {
		throw new Exception(String.format("linha '%d' não encontrada na planilha", linha));
	    }
	    HSSFCell cell = row.getCell(celula - 1);
	    if (cell == null) {
		throw new Exception(String.format("célula '%d' não encontrada na linha '%d' da planilha", celula, linha));
	    }
	    // An empty tipo throws StringIndexOutOfBoundsException here, which is also returned as
	    // "ER: ".
	    switch (tipo.charAt(0)) {
	    case 'N':
		// A comma or dot marks a decimal, with the comma read as the separator, so "3,5" is stored
		// as 3.5. Other values must fit in an int, or the NumberFormatException comes back as an
		// "ER: " result.
		if(valor.contains(",") || valor.contains(".")){
		    double d = Double.valueOf(valor.replace(",", "."));
		    cell.setCellValue(d);
		}else{
		    int i = Integer.valueOf(valor);
		    cell.setCellValue(i);
		}
		break;
	    case 'T':
		cell.setCellValue(valor);
		break;
	    default:
		throw new Exception(String.format("tipo inválido '%s', os válidos são T,N e V", tipo));
	    }
	    return "OK";

	} catch (Exception e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}

    }

    public String carregaCelula(String folha, int linha, int celula) {
	try {
	    String valor = "";
	    HSSFSheet sheet = wb.getSheet(folha);
	    if (sheet == null) {
		throw new Exception(String.format("folha '%s' não encontrada na planilha", folha));
	    }
	    HSSFRow row = sheet.getRow(linha - 1);
	    if (row == null) {
		throw new Exception(String.format("linha '%d' não encontrada na planilha", linha));
	    }
	    HSSFCell cell = row.getCell(celula - 1);
	    if (cell == null) {
		throw new Exception(String.format("célula '%d' não encontrada na linha '%d' da planilha", celula, linha));
	    }

	    switch (cell.getCellType()) {
	    case HSSFCell.CELL_TYPE_STRING:
		valor = cell.getStringCellValue();
		// Blank or whitespace-only text is returned as "@". Cell types not handled by this switch
		// return an empty string.
		if (valor.trim().length() == 0)
		    valor = "@";
		break;
	    case HSSFCell.CELL_TYPE_FORMULA:
		try {
		    // getStringCellValue throws IllegalStateException when the cached formula result is
		    // numeric, which sends it to the numeric formatting in the handler.
		    valor = cell.getStringCellValue();
		    if (valor.trim().length() == 0)
			valor = "@";
		} catch (IllegalStateException e) {// quando o resultado da formula e numerico.
		    double d = cell.getNumericCellValue();
		    // %.2f follows the default locale. ",00" is stripped only where the decimal separator
		    // is a comma, so 12.0 gives "12,00" and then "12".
		    valor = String.format("%.2f", d);
		    if (valor.endsWith(",00"))
			valor = valor.substring(0, valor.length() - 3);
		}
		break;
	    case HSSFCell.CELL_TYPE_NUMERIC:
		double d = cell.getNumericCellValue();
		valor = String.format("%.2f", d);
		if (valor.endsWith(",00"))
		    valor = valor.substring(0, valor.length() - 3);
		break;
	    }

	    return valor;

	} catch (Exception e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}

    }

    public String fechaPlanilha() {
	// Without a destination, the workbook is saved over the file it was opened from.
	return fechaPlanilha(nomePlanilhaOrigem);

    }

    public String fechaPlanilha(String nomePlanilhaDestino) {

	try {
	    // Formulas are recalculated before saving so their stored results match the written
	    // values. This also runs in read mode, and a failure returns before the input stream is
	    // closed.
	    HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
	} catch (Exception e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}

	try {

	    // The input stream is closed in both modes, but the workbook is written only in mode "w".
	    is.close();
	    // grava o arquivo modificado para fechar no excel
	    if (modo.equals("w")) {
		try (OutputStream os = new FileOutputStream(nomePlanilhaDestino)) {
		    wb.write(os);
		}
	    }

	    return "OK";
	} catch (IOException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}

    }

    public String gravaLote(String arqLote, String arqPlanilha) {
	try {
	    // abre o arquivo de lote para a leitura
	    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arqLote), "ISO-8859-1"));
	    // abrir planilha
	    String resp = abrePlanilha(arqPlanilha);
	    if (!resp.startsWith("OK")) {
		reader.close();
		return resp;
	    }

	    String buf; // conterah uma linha

	    // Each line is "sheet|row|column|value|type". A line with fewer than five fields, such as a
	    // blank line, and a failure on a single cell are only printed, and the loop continues.
	    while ((buf = reader.readLine()) != null) {

		// obtendo o campo á partir do delimitador '|'
		String[] campos = buf.split("\\|");
		if (campos.length < 5) {
		    System.err.println("ER: linha inválida no lote '" + buf + "'");
		    continue;
		}

		// grava uma célula
		// nomePlanilha | linha | celula | valor(NUMERICO ou STRING) | tipoValor(N ou T)
		gravaCelula(campos[0], Integer.parseInt(campos[1]), Integer.parseInt(campos[2]), campos[3], campos[4]);
	    }
	    reader.close();

	    // fecha a planilha
	    return fechaPlanilha();

	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	} catch (IOException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}
    }

    public String carregaLote(String arqLote, String arqPlanilha) {
	try {

	    List<String> lista = new ArrayList<>();
	    // abre o arquivo de lote para a leitura
	    BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(arqLote), "ISO-8859-1"));
	    // abre a planilha destino - Excel
	    String resp = abrePlanilha(arqPlanilha);
	    if (!resp.startsWith("OK")) {
		reader.close();
		return resp;
	    }
	    String buf; // conterah uma linha
	    while ((buf = reader.readLine()) != null) {
		String[] campos = buf.split("\\|");
		// A line with fewer than three fields, such as a blank line, gets an "ER: " value.
		String valor = campos.length < 3 ? "ER: linha inválida no lote" : carregaCelula(campos[0], Integer.parseInt(campos[1]), Integer.parseInt(campos[2]));
		// All lines are held in memory because the same batch file is overwritten afterwards.
		String linha = buf + "|" + valor;
		lista.add(linha);
	    }
	    reader.close();
	    // fecha a planilha
	    fechaPlanilha();

	    // The batch file is rewritten in place, with each line followed by "|value", so running it
	    // again appends another field. The reader was closed above, before this writer truncates
	    // the same file.
	    PrintWriter writer = new PrintWriter(new OutputStreamWriter(new FileOutputStream(arqLote), "ISO-8859-1"));
	    
	    for(String linha : lista){
		writer.println(linha);
	    }
	    writer.close();
	    return "OK";
	} catch (FileNotFoundException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	} catch (NumberFormatException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	} catch (IOException e) {
	    e.printStackTrace();
	    return "ER: " + e.getMessage();
	}

    }

    public static void main(String[] args) throws IOException {

	// args[0] deve ser igual a 'w'(gravar) ou 'r'(ler)
	if ((args.length != 3 && args.length != 5) || (!args[0].equals("r") && !args[0].equals("w"))) {
	    System.out.println("Versão: " + VERSAO);
	    System.out.println("Uso: java Planilha r|w <arqLote> <arqPlanilha> [<arqSaida> s|n] ");
	    return;
	}
	
	// formatação do xlsx.
	if(args.length==5){
	    // With five arguments, args[2] is the XLSX input, args[3] the text output and args[4] the
	    // "s"/"n" flag. args[1] is not used on this path, but args[0] must still be "r" or "w".
	    LerXLSX.lerArquivoXLSX(args[2], args[3], args[4]);
	}else{
	    // cria um objeto da classe planilha
	    Planilha planilha = new Planilha(args[0]);

	    // verifica se estah no modo de gravar
	    if (args[0].equals("w")) {
		System.out.println(planilha.gravaLote(args[1], args[2]));
	    } else {
		System.out.println(planilha.carregaLote(args[1], args[2]));
	    }

	}

    }
}
