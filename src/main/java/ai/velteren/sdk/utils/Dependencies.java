package ai.velteren.sdk.utils;

import com.polar.sdk.api.PolarBleApiDefaultImpl;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;

public class Dependencies {

    public static boolean hasPolarDependencies() {
        // The unreachable throw lets the compiler accept a catch of the checked
        // ClassNotFoundException. A missing class is reported by the runtime as
        // NoClassDefFoundError, so that is caught as well.
        try {
            //noinspection ConstantConditions
            if (false) throw new ClassNotFoundException();
            // Referencing these classes checks that the Polar library and RxAndroid are present
            PolarBleApiDefaultImpl api = PolarBleApiDefaultImpl.INSTANCE;
            Object tmp = AndroidSchedulers.mainThread();
            return true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            return false;
        }
    }
}
