/*
 * Checks the daily payment-failure export stream against ServiceTestsBase's test data, with the
 * clock fixed by MockDateTimeServiceSetter. The stream's configuration is looked up by stream
 * name. Then initialize, getData and cleanup run on the stream in that order, and exactly one
 * payment failure must be returned for the fixed date. Last, the result goes to
 * StreamExportService.process, with no assertion about that step.
 */
package service;

import com.citrix.cpbm.billing.export.model.StreamConfigurationInstance;
import com.citrix.cpbm.billing.export.stream.Stream;
import com.citrix.cpbm.billing.export.stream.result.DailyPaymentFailureStreamResult;
import com.citrix.cpbm.billing.export.stream.service.StreamExportService;

import common.MockDateTimeServiceSetter;
import common.ServiceTestsBase;

import java.util.Calendar;

import javax.annotation.Resource;

import junit.framework.Assert;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

public class DailyPaymentFailureStreamTest extends ServiceTestsBase {

	@Autowired
	private StreamExportService streamExportService;

	@Resource(name = "dailyPaymentFailureStream")
	private Stream dailyPaymentFailureStream;

	@Autowired
	private MockDateTimeServiceSetter mockDateTimeServiceSetter;

	@Test
	public void testgetData() {
		// Calendar keeps the current time of day; only year, month and day are replaced.
		Calendar calendar = Calendar.getInstance();
		calendar.set(2013, Calendar.MAY, 7);
		// The mocked date is set before the configuration lookup, so every later call sees the
		// same fixed clock.
		mockDateTimeServiceSetter.setCurrentDate(calendar.getTime());
		StreamConfigurationInstance streamConfiguration = streamExportService.getStreamConfiguration(dailyPaymentFailureStream.getStreamName());
		dailyPaymentFailureStream.initialize(streamConfiguration);
		DailyPaymentFailureStreamResult dailyPaymentFailureStreamResult = (DailyPaymentFailureStreamResult) dailyPaymentFailureStream.getData(streamConfiguration);
		// Only the size of the payment-failure list is checked, not its contents.
		Assert.assertEquals(1,
				dailyPaymentFailureStreamResult.getPaymentFailure().size());
		dailyPaymentFailureStream.cleanup();
		// process gets only the result and configuration, not the stream, so it can run after
		// cleanup.
		streamExportService.process(dailyPaymentFailureStreamResult,
				streamConfiguration);

	}

}
