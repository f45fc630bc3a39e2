/*
 * Tests Planilha, which reads and writes cells of spreadsheet files, either from a pipe-separated
 * batch file or through its own methods. Each test builds its files in a temporary folder with
 * Apache POI, runs Planilha through main or an instance, and checks the printed text, the
 * rewritten batch file, or the cells read back from disk. Setup sets the default locale to pt-BR
 * and captures System.out before every test, and teardown restores both. The expected "7,25" and
 * "OK" strings depend on that setup.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

import org.apache.poi.hssf.usermodel.HSSFFormulaEvaluator;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlanilhaTest {
    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    private Locale localeOriginal;
    private PrintStream saidaOriginal;
    /**
     * Collects everything Planilha prints across a test, so tests that call main twice either
     * reset it or expect the output of both calls.
     */
    private ByteArrayOutputStream saida = new ByteArrayOutputStream();

    @Before
    public void prepara() {
	localeOriginal = Locale.getDefault();
	// The Brazilian locale uses a decimal comma, so batch values like "7,25" are read and written
	// in that form.
	Locale.setDefault(new Locale("pt", "BR"));
	saidaOriginal = System.out;
	// Autoflush is on, so each printed line is already in the buffer when the assertions run.
	System.setOut(new PrintStream(saida, true));
    }

    @After
    public void restaura() {
	Locale.setDefault(localeOriginal);
	System.setOut(saidaOriginal);
    }

    // Folha "Dados": linha 1 com 28 celulas em branco; linha 2 com "texto", 12, =B2*2, " " e 7.25.
    private File criaXls() throws Exception {
	HSSFWorkbook wb = new HSSFWorkbook();
	HSSFSheet sheet = wb.createSheet("Dados");
	HSSFRow row = sheet.createRow(0);
	// Creating 28 blank cells makes column index 27 (letters AB) exist on the first row, which the
	// letter-addressed write test relies on.
	for (int i = 0; i < 28; i++)
	    row.createCell(i);
	row = sheet.createRow(1);
	row.createCell(0).setCellValue("texto");
	row.createCell(1).setCellValue(12);
	row.createCell(2).setCellFormula("B2*2");
	row.createCell(3).setCellValue(" ");
	row.createCell(4).setCellValue(7.25);
	// Caches formula results in the file, so reading C2 later yields 24 (12 * 2).
	HSSFFormulaEvaluator.evaluateAllFormulaCells(wb);
	File xls = pasta.newFile("planilha.xls");
	try (OutputStream os = new FileOutputStream(xls)) {
	    wb.write(os);
	}
	wb.close();
	return xls;
    }

    private HSSFSheet le(File xls) throws Exception {
	try (FileInputStream is = new FileInputStream(xls)) {
	    // HSSFWorkbook reads the whole stream in its constructor, so the sheet stays usable after
	    // the stream is closed.
	    return new HSSFWorkbook(is).getSheet("Dados");
	}
    }

    private File lote(String texto) throws Exception {
	File lote = pasta.newFile();
	// Batch files are written and compared in ISO-8859-1, so accented text such as "Olá" is one
	// byte per character on both sides.
	Files.write(lote.toPath(), texto.getBytes(StandardCharsets.ISO_8859_1));
	return lote;
    }

    private String texto(File arq) throws Exception {
	return new String(Files.readAllBytes(arq.toPath()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void mainGravaLoteNaPropriaPlanilhaMesmoComLinhaComFalha() throws Exception {
	File xls = criaXls();
	// Fields are sheet, row, column, value and type. The missing sheet, the blank line and the
	// two-field line must not stop the valid lines from being written, and the run must still
	// print OK.
	File lote = lote("Dados|1|1|Olá|T\nNenhuma|1|1|x|T\n\nDados|1\nDados|1|2|12|N\nDados|1|3|7,25|N\n");
	Planilha.main(new String[] { "w", lote.getPath(), xls.getPath() });
	assertEquals("OK", saida.toString().trim());
	HSSFSheet sheet = le(xls);
	HSSFRow row = sheet.getRow(0);
	assertEquals("Olá", row.getCell(0).getStringCellValue());
	// Batch rows and columns are 1-based: "Dados|1|2" lands in POI row 0, cell 1.
	assertEquals(12, row.getCell(1).getNumericCellValue(), 0);
	assertEquals(7.25, row.getCell(2).getNumericCellValue(), 0);

	// Uma formula que nao se calcula impede a gravacao, e o lote nao diz OK.
	sheet.getRow(1).createCell(5).setCellFormula("INFO(\"osversion\")");
	try (OutputStream os = new FileOutputStream(xls)) {
	    sheet.getWorkbook().write(os);
	}
	// Clears the first run's output, so only the second run's result is checked.
	saida.reset();
	Planilha.main(new String[] { "w", lote.getPath(), xls.getPath() });
	assertTrue(saida.toString().startsWith("ER: "));
    }

    @Test
    public void mainCarregaLoteNoArquivoDeLoteSemGravarPlanilha() throws Exception {
	File xls = criaXls();
	byte[] antes = Files.readAllBytes(xls.toPath());
	// In read mode each line gets the cell value appended. The blank line becomes an error line,
	// the formula cell gives 24, and the single-space cell comes back as "@".
	File lote = lote("Dados|2|1\nDados|2|2\nDados|2|3\n\nDados|2|4\nDados|2|5\n");
	Planilha.main(new String[] { "r", lote.getPath(), xls.getPath() });
	assertEquals("OK", saida.toString().trim());
	String n = System.lineSeparator();
	assertEquals("Dados|2|1|texto" + n + "Dados|2|2|12" + n + "Dados|2|3|24" + n + "|ER: linha inválida no lote" + n + "Dados|2|4|@" + n
		+ "Dados|2|5|7,25" + n, texto(lote));
	// Read mode must leave the spreadsheet file byte-for-byte unchanged.
	assertArrayEquals(antes, Files.readAllBytes(xls.toPath()));
    }

    @Test
    public void mainConverteListaDoXlsxEmTextoSimplesEFormatado() throws Exception {
	XSSFWorkbook wb = new XSSFWorkbook();
	Sheet sheet = wb.createSheet("Lista");
	Row row = sheet.createRow(0);
	String[] valores = { "A", "B", "C", "D", "A" };
	for (int i = 0; i < valores.length; i++)
	    row.createCell(i).setCellValue(valores[i]);
	row = sheet.createRow(1);
	row.createCell(0).setCellValue("X");
	row.createCell(1).setCellValue(5);
	row.createCell(2).setCellValue("Ç");
	sheet.createRow(2).createCell(0).setCellValue("Só");
	File xlsx = pasta.newFile("entrada.xlsx");
	try (OutputStream os = new FileOutputStream(xlsx)) {
	    wb.write(os);
	}
	wb.close();
	File txt = new File(pasta.getRoot(), "saida.txt");
	String n = System.lineSeparator();

	Planilha.main(new String[] { "r", "x", xlsx.getPath(), txt.getPath(), "n" });
	// With "n", each row's cells are joined by "|" with a trailing separator, and numbers print as
	// Java doubles ("5.0").
	assertEquals("A|B|C|D|A|" + n + "X|5.0|Ç|" + n + "Só|" + n, texto(txt));

	Planilha.main(new String[] { "r", "x", xlsx.getPath(), txt.getPath(), "s" });
	// With "s", a row of A,B,C,D,A gives one line per cell from the third onward, each prefixed
	// with the first two cells. The one-cell row gives no line, and there is no final newline.
	assertEquals("A;B;C\nA;B;D\nA;B;A\nX;5.0;Ç", texto(txt));
    }

    @Test
    public void mainComArgumentosErradosMostraVersaoEUso() throws Exception {
	// An unknown mode and a too-short argument list each print the version and usage once, hence
	// the usage text is expected twice.
	Planilha.main(new String[] { "x", "a", "b" });
	Planilha.main(new String[] { "r", "a" });
	String n = System.lineSeparator();
	String uso = "Versão: 1.0.0 (22/10/12)" + n + "Uso: java Planilha r|w <arqLote> <arqPlanilha> [<arqSaida> s|n] " + n;
	assertEquals(uso + uso, saida.toString());
    }

    @Test
    public void gravaCelulaPorLetrasEFechaEmOutroArquivo() throws Exception {
	File xls = criaXls();
	File destino = new File(pasta.getRoot(), "destino.xls");
	Planilha planilha = new Planilha("w");
	assertEquals("OK", planilha.abrePlanilha(xls.getPath()));
	// Column letters map like spreadsheet headers: "C" is index 2 and "AB" is index 27.
	assertEquals("OK", planilha.gravaCelula("Dados", 1, "C", "c", "T"));
	assertEquals("OK", planilha.gravaCelula("Dados", 1, "AB", "ab", "T"));
	assertEquals("c", planilha.carregaCelula("Dados", 1, 3));
	// Saving to another path leaves the source file unchanged, which the check on the original's
	// AB cell confirms.
	assertEquals("OK", planilha.fechaPlanilha(destino.getPath()));
	HSSFRow row = le(destino).getRow(0);
	assertEquals("c", row.getCell(2).getStringCellValue());
	assertEquals("ab", row.getCell(27).getStringCellValue());
	assertEquals("", le(xls).getRow(0).getCell(27).getStringCellValue());
    }

    @Test
    public void falhasDevolvemER() throws Exception {
	File xls = criaXls();
	File nada = new File(pasta.getRoot(), "nada");
	assertTrue(new Planilha("r").abrePlanilha(nada.getPath()).startsWith("ER: "));
	assertTrue(new Planilha("w").gravaLote(nada.getPath(), xls.getPath()).startsWith("ER: "));
	assertTrue(new Planilha("r").carregaLote(lote("Dados|1|1\n").getPath(), nada.getPath()).startsWith("ER: "));

	Planilha planilha = new Planilha("r");
	planilha.abrePlanilha(xls.getPath());
	// Each call uses one bad input: a missing sheet, row 9, column 40, type "V", or non-numeric
	// "abc" with type N. Every call must return an ER message instead of throwing.
	String[] respostas = { planilha.gravaCelula("Nenhuma", 1, 1, "x", "T"), planilha.gravaCelula("Dados", 9, 1, "x", "T"),
		planilha.gravaCelula("Dados", 1, 40, "x", "T"), planilha.gravaCelula("Dados", 1, 1, "x", "V"),
		planilha.gravaCelula("Dados", 1, 1, "abc", "N"), planilha.carregaCelula("Nenhuma", 1, 1),
		planilha.carregaCelula("Dados", 9, 1), planilha.carregaCelula("Dados", 1, 40) };
	for (String resposta : respostas)
	    assertTrue(resposta, resposta.startsWith("ER: "));
	assertEquals("ER: folha 'Nenhuma' não encontrada na planilha", respostas[0]);
    }
}
