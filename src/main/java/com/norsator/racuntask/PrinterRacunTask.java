/*
 * Prints the bill on the configured receipt printer as the TaskRacun output step, and fails with
 * an exception if no printer is set or the printer is not ready.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

import com.norsator.printeri.Printer;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.racun.RacunPrinter;
import com.sylero.util.IspisUtil;

public class PrinterRacunTask extends TaskRacun<FragmentActivity> {

	public PrinterRacunTask(FragmentActivity t) {
		super(t);
	}

	@Override
	protected TaskRacun<FragmentActivity> recreateTask() {
		return new PrinterRacunTask(getActivity());
	}

	@Override
	protected void doPrint() throws Exception {
		updateProgress("Ispis računa na printer");
		Printer p = FiskalParams.getPrinterRac();
		if (p == null) {
			throw new Exception("Nemate zadan standardni printer za ispis računa!");
		}
		if (!p.isReady()) {
			throw new Exception("Printer nije spreman!");
		}
		// The text is laid out for the printer's own width and params before being handed to the
		// printer.
		RacunPrinter rp = IspisUtil.getRacunPrinter(NacinIspisa.PRINTER, p.getParams().getSirina(),
				p.getParams());
		rp.generirajRacun(zaglav);
		p.setPrintData(rp.getTxt());
		p.print();
	}

}
