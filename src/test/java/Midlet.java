import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.TestClass;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs a test class as MicroEmulator runs the program: a 240x320 device without a window, and the
 * classes loaded and rewritten by a MIDlet class loader of their own, so that resources come from
 * the class path and every test class starts with fresh static state. The rewriting drops
 * annotations, so the test methods are those marked @Test in the class as compiled.
 */
public class Midlet extends BlockJUnit4ClassRunner {
	private static boolean deviceReady;
	/**
	 * This holds the test class as compiled, because the rewritten copy has lost its annotations.
	 */
	private static Class<?> compiled;
	private final ClassLoader loader;

	public Midlet(Class<?> test) throws Exception {
		// The field is assigned inside the call, because nothing may come before this(...).
		this(compiled = test, loader());
	}

	private Midlet(Class<?> test, MIDletClassLoader loader) throws Exception {
		super(loader.loadClass(test.getName()));
		this.loader = loader;
	}

	protected List<FrameworkMethod> computeTestMethods() {
		List<FrameworkMethod> methods = new ArrayList<FrameworkMethod>();
		// The @Test marks are read from the compiled class, and each method is then looked up by
		// name on the loaded copy. getMethod(name) finds only methods without parameters.
		for (FrameworkMethod method : new TestClass(compiled).getAnnotatedMethods(Test.class)) {
			try {
				methods.add(new FrameworkMethod(getTestClass().getJavaClass().getMethod(method.getName())));
			} catch (NoSuchMethodException e) {
				throw new IllegalStateException(e);
			}
		}
		return methods;
	}

	public void run(RunNotifier notifier) {
		// Resource loading goes through this field, including getResourceAsStream below. It must
		// name this runner's loader before any test runs.
		MIDletResourceLoader.classLoader = loader;
		super.run(notifier);
	}

	private static MIDletClassLoader loader() throws Exception {
		// The device is set up once per JVM. Each runner still gets a new loader, so static state
		// starts fresh for each test class.
		if (!deviceReady) {
			final DisplayComponent display = new NoUiDisplayComponent();
			final InputMethod input = new J2SEInputMethod();
			final FontManager fonts = new J2SEFontManager();
			EmulatorContext context = new EmulatorContext() {
				private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);

				public DisplayComponent getDisplayComponent() {
					return display;
				}

				public InputMethod getDeviceInputMethod() {
					return input;
				}

				public DeviceDisplay getDeviceDisplay() {
					return deviceDisplay;
				}

				public FontManager getDeviceFontManager() {
					return fonts;
				}

				public InputStream getResourceAsStream(String name) {
					return MIDletResourceLoader.classLoader.getResourceAsStream(name);
				}

				public boolean platformRequest(String url) {
					return false;
				}
			};
			List<String> params = new ArrayList<String>();
			params.add("--resizableDevice");
			params.add("240");
			params.add("320");
			new Common(context).initParams(params,
					new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
					J2SEDevice.class);
			deviceReady = true;
		}
		MIDletClassLoader loader = new MIDletClassLoader(Midlet.class.getClassLoader());
		// the classes that the rewritten calls lead to come from MicroEmulator itself
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing(MIDletThread.class);
		loader.disableClassPreporcessing(MIDletTimer.class);
		loader.disableClassPreporcessing(MIDletTimerTask.class);
		// classes that the MIDlet's class path lacks, such as JUnit's, come from the parent
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		// With delegation, classes missing from the two paths below are taken from the parent
		// loader.
		config.setDelegationType("delegating");
		// Program and test classes both come from the build output, so the rewriting covers both.
		config.addAppClassPath("target/classes");
		config.addAppClassPath("target/test-classes");
		loader.configure(config, true);
		return loader;
	}
}
