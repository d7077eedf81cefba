package com.selriria.library.detail.interfaces;

import com.selriria.library.AppOrderApplication;
import com.selriria.library.domain.Report;

/**
 * Runs when a report started from an owning report was submitted. The child working report type
 * is still the application's current one; report is the owning report.
 */
public interface ReturnToProcess {

	void doIt(AppOrderApplication appOrder, Report report);
}
