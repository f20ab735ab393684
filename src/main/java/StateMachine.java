/**
 * Runs a numbered state machine, one tick at a time. Each tick first calls the onEntry handler of
 * the current state. If setState or setPendingState asked for a change, it then commits nextState.
 * For active requests it also does panel bookkeeping, may call a Game hook, and calls the new
 * state's onState handler. Requests are signalled through Game flag 42, which tick clears after
 * the commit. The static mode, lastActiveState and layerLimit fields are shared by all instances:
 * entering a transient state backs up the Screen panels, and a later active transition drops
 * high-placed panels and restores the backup on return.
 */
public abstract class StateMachine {
    
    // Current State and Next State (for transitions)
    public byte state = 0;
    /**
     * Set by tick to the state just left. Here it is read only by the check against 14 before
     * Game.onTransition.
     */
    public byte previousState;
    /**
     * Starts at 1, and the constructor sets flag 42. On the first tick dispatchEntry finds no case
     * for state 0, state becomes 1, mode is normal so Screen.resetPanels runs, and onState1 is
     * called.
     */
    public byte nextState = 1;
    /**
     * When false, tick still commits nextState but skips mode handling, the hook,
     * Game.stateChanged and onState. The value is kept across ticks until the next request sets
     * it.
     */
    public boolean active = true;
    /**
     * Set to true by setState and setPendingState; nothing in this class reads it or sets it back.
     */
    public boolean dirty = true;
    
    
    /**
     * One handler per state number: 1, then 3 through 109, with no state 2. dispatchState calls
     * onStateN once, right after an active transition commits state N. Adding a state needs a new
     * method here and a case in dispatchState.
     */
    public abstract void onState1();
    public abstract void onState3();
    public abstract void onState4();
    public abstract void onState5();
    public abstract void onState6();
    public abstract void onState7();
    public abstract void onState8();
    public abstract void onState9();
    public abstract void onState10();
    public abstract void onState11();
    public abstract void onState12();
    public abstract void onState13();
    public abstract void onState14();
    public abstract void onState15();
    public abstract void onState16();
    public abstract void onState17();
    public abstract void onState18();
    public abstract void onState19();
    public abstract void onState20();
    public abstract void onState21();
    public abstract void onState22();
    public abstract void onState23();
    public abstract void onState24();
    public abstract void onState25();
    public abstract void onState26();
    public abstract void onState27();
    public abstract void onState28();
    public abstract void onState29();
    public abstract void onState30();
    public abstract void onState31();
    public abstract void onState32();
    public abstract void onState33();
    public abstract void onState34();
    public abstract void onState35();
    public abstract void onState36();
    public abstract void onState37();
    public abstract void onState38();
    public abstract void onState39();
    public abstract void onState40();
    public abstract void onState41();
    public abstract void onState42();
    public abstract void onState43();
    public abstract void onState44();
    public abstract void onState45();
    public abstract void onState46();
    public abstract void onState47();
    public abstract void onState48();
    public abstract void onState49();
    public abstract void onState50();
    public abstract void onState51();
    public abstract void onState52();
    public abstract void onState53();
    public abstract void onState54();
    public abstract void onState55();
    public abstract void onState56();
    public abstract void onState57();
    public abstract void onState58();
    public abstract void onState59();
    public abstract void onState60();
    public abstract void onState61();
    public abstract void onState62();
    public abstract void onState63();
    public abstract void onState64();
    public abstract void onState65();
    public abstract void onState66();
    public abstract void onState67();
    public abstract void onState68();
    public abstract void onState69();
    public abstract void onState70();
    public abstract void onState71();
    public abstract void onState72();
    public abstract void onState73();
    public abstract void onState74();
    public abstract void onState75();
    public abstract void onState76();
    public abstract void onState77();
    public abstract void onState78();
    public abstract void onState79();
    public abstract void onState80();
    public abstract void onState81();
    public abstract void onState82();
    public abstract void onState83();
    public abstract void onState84();
    public abstract void onState85();
    public abstract void onState86();
    public abstract void onState87();
    public abstract void onState88();
    public abstract void onState89();
    public abstract void onState90();
    public abstract void onState91();
    public abstract void onState92();
    public abstract void onState93();
    public abstract void onState94();
    public abstract void onState95();
    public abstract void onState96();
    public abstract void onState97();
    public abstract void onState98();
    public abstract void onState99();
    public abstract void onState100();
    public abstract void onState101();
    public abstract void onState102();
    public abstract void onState103();
    public abstract void onState104();
    public abstract void onState105();
    public abstract void onState106();
    public abstract void onState107();
    public abstract void onState108();
    public abstract void onState109();

    /**
     * dispatchEntry calls onEntryN at the start of every tick while state is N. That includes the
     * tick on which N is left, so these run repeatedly rather than once per visit. Each needs a
     * matching case in dispatchEntry.
     */
    public abstract void onEntry1();
    public abstract void onEntry3();
    public abstract void onEntry4();
    public abstract void onEntry5();
    public abstract void onEntry6();
    public abstract void onEntry7();
    public abstract void onEntry8();
    public abstract void onEntry9();
    public abstract void onEntry10();
    public abstract void onEntry11();
    public abstract void onEntry12();
    public abstract void onEntry13();
    public abstract void onEntry14();
    public abstract void onEntry15();
    public abstract void onEntry16();
    public abstract void onEntry17();
    public abstract void onEntry18();
    public abstract void onEntry19();
    public abstract void onEntry20();
    public abstract void onEntry21();
    public abstract void onEntry22();
    public abstract void onEntry23();
    public abstract void onEntry24();
    public abstract void onEntry25();
    public abstract void onEntry26();
    public abstract void onEntry27();
    public abstract void onEntry28();
    public abstract void onEntry29();
    public abstract void onEntry30();
    public abstract void onEntry31();
    public abstract void onEntry32();
    public abstract void onEntry33();
    public abstract void onEntry34();
    public abstract void onEntry35();
    public abstract void onEntry36();
    public abstract void onEntry37();
    public abstract void onEntry38();
    public abstract void onEntry39();
    public abstract void onEntry40();
    public abstract void onEntry41();
    public abstract void onEntry42();
    public abstract void onEntry43();
    public abstract void onEntry44();
    public abstract void onEntry45();
    public abstract void onEntry46();
    public abstract void onEntry47();
    public abstract void onEntry48();
    public abstract void onEntry49();
    public abstract void onEntry50();
    public abstract void onEntry51();
    public abstract void onEntry52();
    public abstract void onEntry53();
    public abstract void onEntry54();
    public abstract void onEntry55();
    public abstract void onEntry56();
    public abstract void onEntry57();
    public abstract void onEntry58();
    public abstract void onEntry59();
    public abstract void onEntry60();
    public abstract void onEntry61();
    public abstract void onEntry62();
    public abstract void onEntry63();
    public abstract void onEntry64();
    public abstract void onEntry65();
    public abstract void onEntry66();
    public abstract void onEntry67();
    public abstract void onEntry68();
    public abstract void onEntry69();
    public abstract void onEntry70();
    public abstract void onEntry71();
    public abstract void onEntry72();
    public abstract void onEntry73();
    public abstract void onEntry74();
    public abstract void onEntry75();
    public abstract void onEntry76();
    public abstract void onEntry77();
    public abstract void onEntry78();
    public abstract void onEntry79();
    public abstract void onEntry80();
    public abstract void onEntry81();
    public abstract void onEntry82();
    public abstract void onEntry83();
    public abstract void onEntry84();
    public abstract void onEntry85();
    public abstract void onEntry86();
    public abstract void onEntry87();
    public abstract void onEntry88();
    public abstract void onEntry89();
    public abstract void onEntry90();
    public abstract void onEntry91();
    public abstract void onEntry92();
    public abstract void onEntry93();
    public abstract void onEntry94();
    public abstract void onEntry95();
    public abstract void onEntry96();
    public abstract void onEntry97();
    public abstract void onEntry98();
    public abstract void onEntry99();
    public abstract void onEntry100();
    public abstract void onEntry101();
    public abstract void onEntry102();
    public abstract void onEntry103();
    public abstract void onEntry104();
    public abstract void onEntry105();
    public abstract void onEntry106();
    public abstract void onEntry107();
    public abstract void onEntry108();
    public abstract void onEntry109();

// =========================================================================
    // GLOBAL STATE MACHINE CONTROLLER
    // Handles transitions between active states and SPECIAL STATES
    // =========================================================================
    private static final int NO_LAYER_LIMIT = -2;
    
    /**
     * mode moves NORMAL to BACKUP_PENDING when setState targets a transient state. It moves to
     * SWEEP_PENDING on the next active transition, through beginSweep. It returns to NORMAL on the
     * active transition after that, through sweep.
     */
    private static final byte MODE_NORMAL         = 0;
    private static final byte MODE_BACKUP_PENDING = 1;
    private static final byte MODE_SWEEP_PENDING  = 2;

    /**
     * The committed state at the moment a transient state was requested. sweep compares the state
     * it lands on against this to choose between resetting the panels and restoring the backup.
     */
    public static byte lastActiveState;
    /**
     * Static, so every StateMachine instance shares one backup and sweep cycle.
     */
    public static byte mode = MODE_NORMAL;
    /**
     * Holds -2 outside a sweep cycle; beginSweep sets it from Game.layerCount.
     */
    public static int layerLimit = NO_LAYER_LIMIT;
    
    /**
     * Called once per frame. A transition asked for during one tick takes effect on the next call,
     * after that call's entry handler.
     */
    public void tick() {
        // Runs for the state as it stands before any commit. On the tick that leaves state N,
        // onEntryN still runs once more, and the new state's onEntry first runs on the following
        // tick.
        dispatchEntry();
        
        // Flag 42 is set by setState, setPendingState and the constructor, and is cleared at the
        // end of this block, so each request is committed once.
        if (Game.isFlagSet(42)) {
            previousState = state;
            state = nextState;
            
            // Inactive requests from setPendingState change state here but leave mode untouched. A
            // pending backup or sweep then waits for the next active transition.
            if (active) {
                switch (mode) {
                    case MODE_NORMAL:
                        // No transient state is involved, so every ordinary active transition
                        // starts from reset panels.
                        Screen.resetPanels();
                        break;

                    case MODE_BACKUP_PENDING:
                        // This only arms the sweep and switches mode to MODE_SWEEP_PENDING, so
                        // sweep runs on the next active transition rather than this one.
                        beginSweep();
                        break;

                    // Runs on the first active transition after the one that entered a transient
                    // state, whatever its destination.
                    case MODE_SWEEP_PENDING:
                        // A setState call to another transient state before this tick would
                        // already have switched mode back to MODE_BACKUP_PENDING, in which case
                        // this case is not reached.
                        sweep();
                        break;
                }
            
                // The hook runs only when Game enables it and the state just left is not 14.
                if (Game.transitionHookEnabled) {
                    if (previousState != 14) {
                        Game.onTransition();
                    }
                }
                // Set on every active commit; this class never clears it.
                Game.stateChanged = true;
                // The new state's onState handler runs after the panel handling above, so it sees
                // the reset, backed-up or swept panel tables.
                dispatchState();
            }
            Game.clearFlag(42);
        }
    }
    
    /**
     * The current panels are saved, and the limit is taken from the layer count at this moment.
     * With layerCount 5 the limit becomes 4, so later panels with placeLayer above 4 are dropped.
     */
    public static final void beginSweep() {
        // tick calls this before dispatchState, so the backup holds the panels as they were before
        // the transient state's onState handler ran.
        Screen.backupPanels();
        layerLimit = Game.layerCount - 1;
        // The next active transition runs sweep rather than Screen.resetPanels.
        mode = MODE_SWEEP_PENDING;
    }

    /**
     * Ends a transient visit. Landing on a state other than lastActiveState resets the panels
     * first, and the drop pass then runs on the fresh tables. Returning to lastActiveState skips
     * the reset, drops panels placed above layerLimit and then restores the backup. For example,
     * going from 5 to transient 11 and back to 5 leads to no reset, then the drop, then
     * restorePanels.
     */
    public static final void sweep() {
        // Screen.stateMachine is the instance whose state is compared, not necessarily this one,
        // since the method is static.
        if (Screen.stateMachine.state != lastActiveState) {
            Screen.resetPanels();
        }
        
        // Drop the entries whose layer lies above the saved limit
        for (int i = 0; i < Screen.layers.length; i++) {
            // The bound is read again on each pass, because removals shrink layerCounts[i].
            for (int j = 0; j < Screen.layerCounts[i]; j++) {
                // placeLayer is compared with the layer limit saved by beginSweep, not with the
                // panel's layer field.
                if (Screen.layers[i][j].placeLayer > layerLimit) {
                    // Removal swaps in the last entry, so order within the layer is not kept. With
                    // entries A, B, C and B dropped at j=1, the count becomes 2, slot 1 gets C,
                    // slot 2 is nulled, and j goes back to 0 so the next pass checks C at slot 1.
                    Screen.layerCounts[i] -= 1;
                    // The last entry takes the dropped one's place and is checked next.
                    Screen.layers[i][j--] = Screen.layers[i][Screen.layerCounts[i]];
                    // The vacated tail slot is nulled so the table holds no stale reference past
                    // the count.
                    Screen.layers[i][Screen.layerCounts[i]] = null;
                }
            }
        }

        // The limit is reset to NO_LAYER_LIMIT (-2) and the mode to normal, so a sweep applies
        // only once per transient visit.
        layerLimit = NO_LAYER_LIMIT;
        // Further ordinary transitions go back to resetting panels.
        mode = MODE_NORMAL;
        
        // Restore comes after the drop pass, so whatever restorePanels brings back is not filtered
        // by layerLimit.
        if (Screen.stateMachine.state == lastActiveState) {
            Screen.restorePanels();
        }
    }
    

    /**
     * Reads nextState rather than an argument, so callers must assign nextState first, as setState
     * does. 24 state numbers count as transient.
     */
    private final boolean isTransientState() {
        switch (nextState) {
            case 11:
            case 12:
            case 15:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 28:
            case 29:
            case 62:
            case 65:
            case 67:
            case 69:
            case 72:
            case 74:
            case 77:
            case 79:
            case 80:
            case 81:
            case 86:
            case 101:
            case 108:
                return true;
        }
        return false;
    }

    
    // =========================================================================
    // STATE TRANSITIONS
    // =========================================================================
    
    /**
     * Requests a change of the active state, applied on the next tick
     * together with the transition handlers.
     */
    public final void setState(byte destination) {
        // nextState can be overwritten by a later request before the tick; only the last request
        // before a tick is committed.
        nextState = destination;
        active = true;
        dirty = true;
        
        // A transient target arms MODE_BACKUP_PENDING. Going from transient 11, with
        // lastActiveState 5, straight to transient 12 replaces a pending sweep: a fresh backup is
        // taken on the next tick, and lastActiveState becomes 11.
        if (isTransientState()) {
            mode = MODE_BACKUP_PENDING;
            // state is the committed state, not a pending nextState. Two setState calls in one
            // tick both record the same state.
            lastActiveState = state;
        }
        // The flag makes the next tick commit the request.
        Game.setFlag((byte) 42);
    }
    
    /**
     * Requests a change of the active state on the next tick without
     * running the transition handlers.
     */
    public final void setPendingState(byte destination) {
        // Unlike setState, this never checks for transient states, so mode and lastActiveState
        // stay as they were.
        nextState = destination;
        active = false;
        dirty = true;
        Game.setFlag((byte) 42);
    }
    
 // =========================================================================
   
    public StateMachine() {
        // Setting the flag at construction makes the first tick commit the initial nextState of 1.
        Game.setFlag((byte) 42);
    }

    private final void dispatchState() {
        // Logged for every active commit, including states that have no case below.
        Engine.log("Entry state: " + state);
        // The switch is on the state just committed. 0, 2, negative values and values above 109
        // call nothing.
        switch (state) {
            case 1: this.onState1(); break;
            case 3: this.onState3(); break;
            case 4: this.onState4(); break;
            case 5: this.onState5(); break;
            case 6: this.onState6(); break;
            case 7: this.onState7(); break;
            case 8: this.onState8(); break;
            case 9: this.onState9(); break;
            case 10: this.onState10(); break;
            case 11: this.onState11(); break;
            case 12: this.onState12(); break;
            case 13: this.onState13(); break;
            case 14: this.onState14(); break;
            case 15: this.onState15(); break;
            case 16: this.onState16(); break;
            case 17: this.onState17(); break;
            case 18: this.onState18(); break;
            case 19: this.onState19(); break;
            case 20: this.onState20(); break;
            case 21: this.onState21(); break;
            case 22: this.onState22(); break;
            case 23: this.onState23(); break;
            case 24: this.onState24(); break;
            case 25: this.onState25(); break;
            case 26: this.onState26(); break;
            case 27: this.onState27(); break;
            case 28: this.onState28(); break;
            case 29: this.onState29(); break;
            case 30: this.onState30(); break;
            case 31: this.onState31(); break;
            case 32: this.onState32(); break;
            case 33: this.onState33(); break;
            case 34: this.onState34(); break;
            case 35: this.onState35(); break;
            case 36: this.onState36(); break;
            case 37: this.onState37(); break;
            case 38: this.onState38(); break;
            case 39: this.onState39(); break;
            case 40: this.onState40(); break;
            case 41: this.onState41(); break;
            case 42: this.onState42(); break;
            case 43: this.onState43(); break;
            case 44: this.onState44(); break;
            case 45: this.onState45(); break;
            case 46: this.onState46(); break;
            case 47: this.onState47(); break;
            case 48: this.onState48(); break;
            case 49: this.onState49(); break;
            case 50: this.onState50(); break;
            case 51: this.onState51(); break;
            case 52: this.onState52(); break;
            case 53: this.onState53(); break;
            case 54: this.onState54(); break;
            case 55: this.onState55(); break;
            case 56: this.onState56(); break;
            case 57: this.onState57(); break;
            case 58: this.onState58(); break;
            case 59: this.onState59(); break;
            case 60: this.onState60(); break;
            case 61: this.onState61(); break;
            case 62: this.onState62(); break;
            case 63: this.onState63(); break;
            case 64: this.onState64(); break;
            case 65: this.onState65(); break;
            case 66: this.onState66(); break;
            case 67: this.onState67(); break;
            case 68: this.onState68(); break;
            case 69: this.onState69(); break;
            case 70: this.onState70(); break;
            case 71: this.onState71(); break;
            case 72: this.onState72(); break;
            case 73: this.onState73(); break;
            case 74: this.onState74(); break;
            case 75: this.onState75(); break;
            case 76: this.onState76(); break;
            case 77: this.onState77(); break;
            case 78: this.onState78(); break;
            case 79: this.onState79(); break;
            case 80: this.onState80(); break;
            case 81: this.onState81(); break;
            case 82: this.onState82(); break;
            case 83: this.onState83(); break;
            case 84: this.onState84(); break;
            case 85: this.onState85(); break;
            case 86: this.onState86(); break;
            case 87: this.onState87(); break;
            case 88: this.onState88(); break;
            case 89: this.onState89(); break;
            case 90: this.onState90(); break;
            case 91: this.onState91(); break;
            case 92: this.onState92(); break;
            case 93: this.onState93(); break;
            case 94: this.onState94(); break;
            case 95: this.onState95(); break;
            case 96: this.onState96(); break;
            case 97: this.onState97(); break;
            case 98: this.onState98(); break;
            case 99: this.onState99(); break;
            case 100: this.onState100(); break;
            case 101: this.onState101(); break;
            case 102: this.onState102(); break;
            case 103: this.onState103(); break;
            case 104: this.onState104(); break;
            case 105: this.onState105(); break;
            case 106: this.onState106(); break;
            case 107: this.onState107(); break;
            case 108: this.onState108(); break;
            case 109: this.onState109(); break;
            
        }
    }

    private final void dispatchEntry() {
        // The switch is on the state as it stands at the start of the tick. A state without a
        // case, such as 0 before the first commit, runs no entry handler.
        switch (state) {
            case 1: this.onEntry1(); break;
            case 3: this.onEntry3(); break;
            case 4: this.onEntry4(); break;
            case 5: this.onEntry5(); break;
            case 6: this.onEntry6(); break;
            case 7: this.onEntry7(); break;
            case 8: this.onEntry8(); break;
            case 9: this.onEntry9(); break;
            case 10: this.onEntry10(); break;
            case 11: this.onEntry11(); break;
            case 12: this.onEntry12(); break;
            case 13: this.onEntry13(); break;
            case 14: this.onEntry14(); break;
            case 15: this.onEntry15(); break;
            case 16: this.onEntry16(); break;
            case 17: this.onEntry17(); break;
            case 18: this.onEntry18(); break;
            case 19: this.onEntry19(); break;
            case 20: this.onEntry20(); break;
            case 21: this.onEntry21(); break;
            case 22: this.onEntry22(); break;
            case 23: this.onEntry23(); break;
            case 24: this.onEntry24(); break;
            case 25: this.onEntry25(); break;
            case 26: this.onEntry26(); break;
            case 27: this.onEntry27(); break;
            case 28: this.onEntry28(); break;
            case 29: this.onEntry29(); break;
            case 30: this.onEntry30(); break;
            case 31: this.onEntry31(); break;
            case 32: this.onEntry32(); break;
            case 33: this.onEntry33(); break;
            case 34: this.onEntry34(); break;
            case 35: this.onEntry35(); break;
            case 36: this.onEntry36(); break;
            case 37: this.onEntry37(); break;
            case 38: this.onEntry38(); break;
            case 39: this.onEntry39(); break;
            case 40: this.onEntry40(); break;
            case 41: this.onEntry41(); break;
            case 42: this.onEntry42(); break;
            case 43: this.onEntry43(); break;
            case 44: this.onEntry44(); break;
            case 45: this.onEntry45(); break;
            case 46: this.onEntry46(); break;
            case 47: this.onEntry47(); break;
            case 48: this.onEntry48(); break;
            case 49: this.onEntry49(); break;
            case 50: this.onEntry50(); break;
            case 51: this.onEntry51(); break;
            case 52: this.onEntry52(); break;
            case 53: this.onEntry53(); break;
            case 54: this.onEntry54(); break;
            case 55: this.onEntry55(); break;
            case 56: this.onEntry56(); break;
            case 57: this.onEntry57(); break;
            case 58: this.onEntry58(); break;
            case 59: this.onEntry59(); break;
            case 60: this.onEntry60(); break;
            case 61: this.onEntry61(); break;
            case 62: this.onEntry62(); break;
            case 63: this.onEntry63(); break;
            case 64: this.onEntry64(); break;
            case 65: this.onEntry65(); break;
            case 66: this.onEntry66(); break;
            case 67: this.onEntry67(); break;
            case 68: this.onEntry68(); break;
            case 69: this.onEntry69(); break;
            case 70: this.onEntry70(); break;
            case 71: this.onEntry71(); break;
            case 72: this.onEntry72(); break;
            case 73: this.onEntry73(); break;
            case 74: this.onEntry74(); break;
            case 75: this.onEntry75(); break;
            case 76: this.onEntry76(); break;
            case 77: this.onEntry77(); break;
            case 78: this.onEntry78(); break;
            case 79: this.onEntry79(); break;
            case 80: this.onEntry80(); break;
            case 81: this.onEntry81(); break;
            case 82: this.onEntry82(); break;
            case 83: this.onEntry83(); break;
            case 84: this.onEntry84(); break;
            case 85: this.onEntry85(); break;
            case 86: this.onEntry86(); break;
            case 87: this.onEntry87(); break;
            case 88: this.onEntry88(); break;
            case 89: this.onEntry89(); break;
            case 90: this.onEntry90(); break;
            case 91: this.onEntry91(); break;
            case 92: this.onEntry92(); break;
            case 93: this.onEntry93(); break;
            case 94: this.onEntry94(); break;
            case 95: this.onEntry95(); break;
            case 96: this.onEntry96(); break;
            case 97: this.onEntry97(); break;
            case 98: this.onEntry98(); break;
            case 99: this.onEntry99(); break;
            case 100: this.onEntry100(); break;
            case 101: this.onEntry101(); break;
            case 102: this.onEntry102(); break;
            case 103: this.onEntry103(); break;
            case 104: this.onEntry104(); break;
            case 105: this.onEntry105(); break;
            case 106: this.onEntry106(); break;
            case 107: this.onEntry107(); break;
            case 108: this.onEntry108(); break;
            // Both switches list the same numbers, so a new state needs an abstract onState and
            // onEntry method and a case in each switch.
            case 109: this.onEntry109(); break;
            
        }
    }
}
