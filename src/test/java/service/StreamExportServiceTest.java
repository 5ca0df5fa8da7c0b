/*
 * Tests stream export and sales-ledger DAO access against the Spring-wired beans from
 * ServiceTestsBase. testDAO runs a query for SalesLedgerCreditRecord rows, prints each one and
 * saves the first back through the DAO. testData loads two stream configurations by name and
 * passes five TestJSR303Model instances through process for each. The two loops give their models
 * distinct numeric suffixes.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;
import com.vmops.model.billing.SalesLedgerCreditRecord;
import com.vmops.persistence.billing.InvoiceDAO;
import com.vmops.persistence.billing.SalesLedgerCreditRecordDAO;
import com.vmops.persistence.billing.SalesLedgerDebitRecordDAO;
import com.vmops.utils.DateUtils;

import common.ServiceTestsBase;

import java.util.List;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

import validation.TestJSR303Address;
import validation.TestJSR303Model;

public class StreamExportServiceTest extends ServiceTestsBase{

	@Autowired
	private StreamExportService streamExportService;
	@Autowired
	private InvoiceDAO invoiceDAO;
	@Autowired
	private SalesLedgerCreditRecordDAO salesLedgerCreditRecordDAO;
	@Autowired
	private SalesLedgerDebitRecordDAO salesLedgerDebitRecordDAO;
	
	@Test
	public void testDAO(){
		// Both null arguments are passed straight to findByQuery; the later get(0) needs this
		// query to return at least one row, or the test throws IndexOutOfBoundsException.
		List<SalesLedgerCreditRecord> dataList = salesLedgerCreditRecordDAO.findByQuery(" from SalesLedgerCreditRecord s", null, null);
		for (SalesLedgerCreditRecord record : dataList) {
			System.err.println("---data---"+record);
		}
		salesLedgerCreditRecordDAO.save(dataList.get(0));
	}
	
	@Test
	public void testData(){
		// The configuration is looked up once and reused for all five models in this loop.
		StreamConfigurationInstance streamConfiguration = streamExportService.getStreamConfiguration("DailyInvoiceStream");		
		for (int i = 0; i < 5; i++) {
			TestJSR303Model model = new TestJSR303Model();
			// Appending i keeps each model's address distinct: i = 0 gives an address ending in
			// 7340 and i = 4 one ending in 7344.
			model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:734"+i);
			model.setBlank("john Don");
			model.setCheckValue("Male");
			model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
			model.setcCardValue("4111111111111111");
			model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));
			TestJSR303Address address = new TestJSR303Address("first"+i);
			model.getAddressList().add(address);
			address = new TestJSR303Address("sec"+i);
			model.getAddressList().add(address);
			streamExportService.process(model, streamConfiguration);
		}
		
		// The variable is reassigned so the second batch goes through the other stream.
		streamConfiguration = streamExportService.getStreamConfiguration("DailyAccountStatementStream");		
		// Starting at 5 keeps the suffixes of this batch (5 to 9) apart from the first batch (0 to
		// 4).
		for (int i = 5; i < 10; i++) {
			TestJSR303Model model = new TestJSR303Model();
			model.setIpAddress("2001:db8:85a3:8d3:1319:8a2e:370:734"+i);
			model.setBlank("john Don");
			model.setCheckValue("Male");
			model.setUrl("http://www.contentquality.com/mynewtester/cynthia.exe?Url1=http://domain.tld/&rptmode=2kkkkkkkk0");
			model.setcCardValue("4111111111111111");
			model.setGivenDate(DateUtils.parseDate("yyyy-MM-dd", "2013-11-01"));
			TestJSR303Address address = new TestJSR303Address("first"+i);
			model.getAddressList().add(address);
			address = new TestJSR303Address("sec"+i);
			model.getAddressList().add(address);
			streamExportService.process(model, streamConfiguration);
		}
	}
	
}
