/*
 * Adjusts the JDI events exposed to VS Code. When a breakpoint event and step events arrive in one
 * list, the step events are removed and their requests disabled. Class prepare requests are tied
 * together through request properties. registerClassPrepareRequest tags plain requests with their
 * pattern and links a following inner-class wildcard request to them. filterClassPrepareEvent
 * marks each request on its first event and suppresses events whose request, original request or
 * linked plain request is already marked. Both class prepare paths do nothing unless the
 * configuration flag is on.
 */
package org.zeroturnaround.vscode.debug;

import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.VSCodeDebugIntegration;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.stream.Collectors;

import static java.lang.System.identityHashCode;

public class VSCodeDebugIntegrationImpl implements VSCodeDebugIntegration {

  private static final Logger log = Logger.getLogger("vscode");

  /**
   * Property keys stored on ClassPrepareRequest objects: the plain pattern, the linked plain
   * request, and the first-event marker.
   */
  private static final String REBEL_CLASSFILTER = "REBEL_CLASSFILTER";
  private static final String REBEL_PLAIN_REQUEST = "REBEL_PLAIN_REQUEST";
  private static final String REBEL_REQUEST_PROCESSED = "REBEL_REQUEST_PROCESSED";

  // Off by default: duplicate class prepare events are then passed through unfiltered.
  private static final boolean ALLOW_ONE_CLASSPREPARE_EVENT_PER_BREAKPOINT
          = RebelConf.getBooleanOrDefault("rebel.ide.vscode.allow_one_classprepare_event_per_breakpoint", false);

  /**
   * Per thread, so the link only forms when the plain request and its wildcard request are
   * registered one after the other on the same thread.
   */
  private final ThreadLocal<ClassPrepareRequest> previousPlainRequest = new ThreadLocal<>();

  public void suppressStepEventsWhenBreakpoint(List<Event> exposedEvents) {
    // When a breakpoint event is present, step events are dropped and only the breakpoint event is exposed
    if (exposedEvents.stream().anyMatch(e -> e instanceof BreakpointEvent)) {
      // The step events are collected first and removed afterwards, which avoids modifying the
      // list while it is being streamed; the list passed in must therefore be mutable.
      List<Event> stepEvents = exposedEvents.stream()
              .filter(e -> e instanceof StepEvent).collect(Collectors.toList());
      exposedEvents.removeAll(stepEvents);

      stepEvents.forEach(e -> {
        // Disabling the request stops further step events from it. Exceptions are ignored, so one
        // failing request does not block the others.
        disableEventRequest(e);
      });
    }
  }

  private void disableEventRequest(Event e) {
    try {
      if (log.isEnabled()) log.log("Suppressing step event " + e);
      if (e.request() != null) {
        e.request().disable();
      }
    } catch (Exception e1) {
      // Ignored
    }
  }

  /*
    Remembers the last plain (non-wildcard) class prepare request of the current thread and
    links a following wildcard request for its inner classes (pattern + "$*") to it, so that
    filterClassPrepareEvent() can filter out duplicated class prepare events for breakpoints.
   */
  @Override
  public void registerClassPrepareRequest(ClassPrepareRequest req, String classPattern) {
    // With the flag off no properties are set, which is consistent with filterClassPrepareEvent
    // also ignoring the flag-off case.
    if (!ALLOW_ONE_CLASSPREPARE_EVENT_PER_BREAKPOINT) {
      return;
    }

    if (classPattern.startsWith("*") || classPattern.endsWith("*")) {
      ClassPrepareRequest previousPlainReq = previousPlainRequest.get();
      // The remembered plain request is consumed by the first wildcard request that follows,
      // whether or not it matches, so a plain request is linked at most once.
      previousPlainRequest.remove();
      if (previousPlainReq != null) {
        Object plainClassFilter = previousPlainReq.getProperty(REBEL_CLASSFILTER);

        // Example: after plain "com.a.Foo", the wildcard "com.a.Foo$*" is linked to it, but
        // "com.a.*" is not.
        if (plainClassFilter != null && classPattern.equals(plainClassFilter + "$*")) {
          // inner classes match
          req.putProperty(REBEL_PLAIN_REQUEST, previousPlainReq);

          if (log.isEnabled()) {
            log.log("vscode: associated wildcard classprepare request for " + classPattern + " "
                    + identityHashCode(req) + " with plain request " + identityHashCode(previousPlainReq));
          }
        }
      }
    } else {
      // A newer plain request replaces the remembered one, so only the most recent plain request
      // can be linked.
      previousPlainRequest.set(req);
      req.putProperty(REBEL_CLASSFILTER, classPattern);

      if (log.isEnabled()) {
        log.log("Registered plain classprepare request for " + classPattern + " " + identityHashCode(req));
      }
    }
  }

  // Returns true when the class prepare event must not be passed to vscode.
  @Override
  public boolean filterClassPrepareEvent(JRVirtualMachine vm, Event e) {
    if (ALLOW_ONE_CLASSPREPARE_EVENT_PER_BREAKPOINT && e instanceof ClassPrepareEvent) {
      ClassPrepareEvent cpe = (ClassPrepareEvent) e;
      if (log.isEnabled()) {
        log.log("Evaluating class prepare event for request " + identityHashCode(cpe.request())
                + " " + cpe.request() + " " + cpe.referenceType().name());
      }

      // The first event for a request marks it, so a second event for the same request, such as a
      // redefined class, is suppressed.
      if (isRequestProcessed(cpe.request())) {
        if (log.isEnabled()) {
          log.log("Class prepare request " + identityHashCode(cpe.request())
                  + " already processsed, don't pass the event to vscode.");
        }
        return true;
      } else {
        // The request is marked before the checks below, so it counts as processed even when this
        // event itself ends up suppressed.
        markRequestProcessed(cpe.request());

        EventRequest originalClassPrepareRequest = vm.classPrepareManager().originalClassPrepareRequest(cpe.request());
        if (originalClassPrepareRequest != null && isRequestProcessed(originalClassPrepareRequest)) {
          if (log.isEnabled()) {
            log.log("Original class prepare request " + identityHashCode(originalClassPrepareRequest) + " "
                    + originalClassPrepareRequest + " found, don't pass the event to vscode");
          }

          return true;
        }

        // Example: an event for Foo$Inner from the wildcard request is dropped when the linked
        // plain request for Foo has already had an event.
        if (vm.classPrepareManager().isWildcardRequest(cpe.request())) {
          EventRequest relatedPlainRequest = (EventRequest) cpe.request().getProperty(REBEL_PLAIN_REQUEST);
          if (relatedPlainRequest != null && isRequestProcessed(relatedPlainRequest)) {
            if (log.isEnabled()) {
              log.log("Plain class prepare request " + identityHashCode(relatedPlainRequest) + " "
                      + relatedPlainRequest + " found, don't pass the event to vscode.");
            }
            return true;
          }
        }

        if (log.isEnabled()) {
          log.log("Pass class prepare event for the request " + identityHashCode(cpe.request()) + " to vscode ");
        }
      }
    }

    // Non-class-prepare events, and everything while the flag is off, are always passed through.
    return false;
  }

  private static void markRequestProcessed(EventRequest req) {
    req.putProperty(REBEL_REQUEST_PROCESSED, true);
  }

  private static boolean isRequestProcessed(EventRequest req) {
    // Any non-null value counts as processed; only markRequestProcessed sets the key.
    if (req.getProperty(REBEL_REQUEST_PROCESSED) != null) {
      return true;
    }
    return false;
  }

}
