/*
 * Process-wide holder of one Guice injector, built at class load from the basic and RSA encryption
 * modules. Static lookups and member injection both go through this single instance.
 */
package ai.ixnevio.core.di;

import ai.ixnevio.core.common.encryption.RsaEncryptionModule;
import ai.ixnevio.core.generator.beans.TestOutputData;

import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.List;

import lombok.Getter;

@Getter
public class DependencyInjector {

    @Getter private static final DependencyInjector instance;
    private final Injector injector;

    static {
        // If injector creation fails here, class initialization fails, and every later use of the
        // class throws.
        Injector injector =
                Guice.createInjector(
                        List.of(new IxnevioBasicModule(), new RsaEncryptionModule()));
        instance = new DependencyInjector(injector);
    }

    DependencyInjector(Injector injector) {
        this.injector = injector;
    }

    public static <T> T getInstanceFromInjector(Class<T> clazz) {
        return instance.getInjector().getInstance(clazz);
    }

    public void injectMembers(TestOutputData outputData) {
        injector.injectMembers(outputData);
    }
}
