// Stand-in for the maker's JDI layer: wraps a VirtualMachineManager with dynamic proxies so that the virtual machines it
// launches or attaches hand their event sets and class prepare requests to the registered VSCodeDebugIntegration.
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.util.VSCodeDebugIntegration;
import com.talnolio.jdi.util.VSCodeDebugIntegrationProvider;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JRWrapper implements InvocationHandler {
    private final Object target;
    private final Vm vm; // null for the manager and its connectors

    private JRWrapper(Object target, Vm vm) {
        this.target = target;
        this.vm = vm;
    }

    public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
        if (vmm.getClass().getName().equals("org.eclipse.jdi.internal.VirtualMachineManagerImpl")) {
            return new EclipseVirtualMachineManager();
        }
        return (VirtualMachineManager) proxy(vmm, null);
    }

    @SuppressWarnings("unchecked")
    static <T> List<T> connectors(List<T> connectors) {
        List<Object> wrapped = new ArrayList<>();
        connectors.forEach(c -> wrapped.add(proxy(c, null)));
        return (List<T>) wrapped;
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        if (m.getDeclaringClass() == JRVirtualMachine.class) {
            return vm.manager;
        }
        Object r = call(m, args);
        if (vm == null) {
            if (r instanceof VirtualMachine) {
                return new Vm((VirtualMachine) r).proxy;
            }
            if (r instanceof List && !((List<?>) r).isEmpty() && ((List<?>) r).get(0) instanceof Connector) {
                return connectors((List<?>) r);
            }
            return r instanceof Connector ? proxy(r, null) : r;
        }
        if (target instanceof EventQueue) {
            // An event set whose events are all filtered out is resumed, and the next one is waited for.
            while (r instanceof EventSet) {
                EventSet set = vm.filter((EventSet) r);
                if (set != null) {
                    return set;
                }
                r = call(m, args);
            }
            return r;
        }
        if (target instanceof ClassPrepareRequest && m.getName().equals("addClassFilter") && args[0] instanceof String) {
            vm.manager.filters.put((ClassPrepareRequest) proxy, (String) args[0]);
            VSCodeDebugIntegration integration = VSCodeDebugIntegrationProvider.get();
            if (integration != null) {
                integration.registerClassPrepareRequest((ClassPrepareRequest) proxy, (String) args[0]);
            }
        }
        if (target instanceof EventRequestManager && r instanceof List) {
            List<Object> requests = new ArrayList<>();
            ((List<?>) r).forEach(o -> requests.add(vm.out(o)));
            return requests;
        }
        return vm.out(r);
    }

    private Object call(Method m, Object[] args) throws Throwable {
        Object[] raw = args == null ? null : new Object[args.length];
        for (int i = 0; raw != null && i < args.length; i++) {
            raw[i] = unwrap(args[i]);
            if (raw[i] instanceof List) {
                List<Object> list = new ArrayList<>();
                ((List<?>) raw[i]).forEach(o -> list.add(unwrap(o)));
                raw[i] = list;
            }
        }
        try {
            return m.invoke(target, raw);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static Object unwrap(Object o) {
        return o != null && Proxy.isProxyClass(o.getClass()) && Proxy.getInvocationHandler(o) instanceof JRWrapper
                ? ((JRWrapper) Proxy.getInvocationHandler(o)).target : o;
    }

    /** A proxy implementing the public interfaces of the target (plus extra) that this class's loader sees. */
    static Object proxy(Object target, Vm vm, Class<?>... extra) {
        ClassLoader loader = JRWrapper.class.getClassLoader();
        Set<Class<?>> types = new LinkedHashSet<>(List.of(extra));
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                addVisible(i, loader, types);
            }
        }
        return Proxy.newProxyInstance(loader, types.toArray(new Class<?>[0]), new JRWrapper(target, vm));
    }

    private static void addVisible(Class<?> type, ClassLoader loader, Set<Class<?>> types) {
        boolean visible = Modifier.isPublic(type.getModifiers()) && type.getModule().isExported(type.getPackageName());
        try {
            visible = visible && Class.forName(type.getName(), false, loader) == type;
        } catch (ClassNotFoundException e) {
            visible = false;
        }
        if (visible) {
            types.add(type);
        } else {
            for (Class<?> i : type.getInterfaces()) {
                addVisible(i, loader, types);
            }
        }
    }

    /** One wrapped virtual machine: its proxy and the proxies of its event queue, request manager and class prepare requests. */
    static final class Vm {
        final JRVirtualMachine.ClassPrepareManager manager = new JRVirtualMachine.ClassPrepareManager();
        final Map<Object, Object> proxies = Collections.synchronizedMap(new IdentityHashMap<>());
        final Object proxy;

        Vm(VirtualMachine raw) {
            proxy = JRWrapper.proxy(raw, this, JRVirtualMachine.class);
            proxies.put(raw, proxy);
        }

        Object out(Object o) {
            Object p = proxies.get(o);
            if (p == null && (o instanceof EventQueue || o instanceof EventRequestManager || o instanceof ClassPrepareRequest)) {
                p = JRWrapper.proxy(o, this);
                proxies.put(o, p);
            }
            return p != null ? p : o;
        }

        /** The set as the debugger may see it, or null when no event is left (the set is then resumed). */
        EventSet filter(EventSet set) {
            List<Event> events = new ArrayList<>();
            for (Event e : set) {
                // Events of wrapped requests are wrapped too, so that request() gives the debugger's request.
                events.add(proxies.containsKey(e.request()) ? (Event) JRWrapper.proxy(e, this) : e);
            }
            VSCodeDebugIntegration integration = VSCodeDebugIntegrationProvider.get();
            if (integration != null) {
                integration.suppressStepEventsWhenBreakpoint(events);
                events.removeIf(e -> integration.filterClassPrepareEvent((JRVirtualMachine) proxy, e));
            }
            if (events.isEmpty()) {
                set.resume();
                return null;
            }
            Set<Event> view = new LinkedHashSet<>(events);
            return (EventSet) Proxy.newProxyInstance(JRWrapper.class.getClassLoader(), new Class<?>[] {EventSet.class}, (p, m, a) -> {
                if (m.getDeclaringClass() != EventSet.class) {
                    return m.invoke(view, a);
                }
                if (m.getName().equals("eventIterator")) {
                    Iterator<Event> it = view.iterator();
                    return Proxy.newProxyInstance(JRWrapper.class.getClassLoader(), new Class<?>[] {EventIterator.class},
                            (p2, m2, a2) -> m2.getName().equals("nextEvent") ? it.next() : m2.invoke(it, a2));
                }
                return m.getName().equals("virtualMachine") ? proxy : m.invoke(set, a);
            });
        }
    }
}
