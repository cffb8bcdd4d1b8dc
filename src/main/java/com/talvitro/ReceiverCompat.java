/*
 * Registers broadcast receivers with an explicit flags argument for a fixed set of component
 * types. Each overload passes the receiver, filter and flags unchanged to that object's
 * registerReceiver and returns its result.
 */
package com.talvitro;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

import com.norsator.usbprinter.UsbPrinterPopis;
import com.talvitro.pregledi.PregledIzvjestajaKase;
import com.talvitro.pregledi.PregledRacuna;
import com.talvitro.unosi.NovaKontrolnaTraka;
import com.talvitro.unosi.NoviIzvjestajKase;
import com.talvitro.unosi.ZavrsiRacun;
import com.sylero.params.PostavkePrintera;

/**
 * The overloads differ only in the declared type of ctx, and the compiler picks one by the type of
 * the object passed.
 */
public final class ReceiverCompat {
	/**
	 * Returns whatever ctx.registerReceiver returns for this filter and flags.
	 */
	public static Intent register(UsbPrinterPopis ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(BluetoothPrinter ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(PregledIzvjestajaKase ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(PregledRacuna ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(NovaKontrolnaTraka ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(NoviIzvjestajKase ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(ZavrsiRacun ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}

	public static Intent register(PostavkePrintera ctx, BroadcastReceiver rcv, IntentFilter flt, int flags) {
		return ctx.registerReceiver(rcv, flt, flags);
	}
}
