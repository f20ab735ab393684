import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(Midlet.class)
public class ProgramTest {
	@Test
	public void loads() {
		new Screen().load();
		for (int s = 0; s < 5; s++)
			assertFalse(ImageStore.hasMore(s));
		Screen.stateMachine = new Controller();
		Screen.tick();
		assertEquals(1, Screen.stateMachine.state);
	}
}
