package com.vallalor.utils;

import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;

import java.io.IOException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs a receiver's blocking waitForCode on its own thread so the caller can give up after a
 * timeout or on cancel().
 */
public class TimeoutWrappedReceiver {
  private VerificationCodeReceiver m_receiver;
  private static final Logger LOGGER = LogManager.getLogger( TimeoutWrappedReceiver.class );

  final Lock m_lock = new ReentrantLock();
  final Condition m_gotLoginCancelSignal = m_lock.newCondition();

  private boolean m_operationCancelled;
  
  public TimeoutWrappedReceiver(VerificationCodeReceiver receiver) {
    m_receiver = receiver;
  }

  /**
   * Returns the code. Otherwise throws TimeoutException after timeout milliseconds,
   * CancellationException after cancel(), or IllegalStateException with the receiver's error if
   * the code is null.
   */
  public String waitForCode(final long timeout) throws TimeoutException {
    // Renames the calling thread itself, not a new one.
    Thread.currentThread().setName("mainThread");
    final CodeVerifierRunner runner = new CodeVerifierRunner(m_receiver, Thread.currentThread());
    runner.setName("codeVerifierThread");
    String code = null;
    try {
      final WaitingThread waitingThread = new WaitingThread();
      waitingThread.setName("waitingThread");
      runner.start();
      waitingThread.start();
      m_lock.lock();
      // A received code or receiver error arrives as an interrupt from the code runner and
      // surfaces as InterruptedException. A normal return here means cancel or timeout.
      m_gotLoginCancelSignal.await(timeout, TimeUnit.MILLISECONDS);
      waitingThread.run(runner);
      LOGGER.debug("Cancelling request.");
      if (m_operationCancelled) { 
        throw new CancellationException("The user cancelled the request.");
      } else { 
        throw new TimeoutException("Timed out on the request.");
      }
    } catch (InterruptedException e) {
      // The code runner interrupts this thread once a code or an error has been received.
      code = runner.getCode(); 
      if (code != null)
      LOGGER.debug("received a code: " + code);
      else {
        // The receiver's error, such as "User authorization failed (access_denied)", if it gave one.
        final String msg = (runner.m_error != null) ? runner.m_error : "The authorization code returned was null.";
        LOGGER.error("Error in TimeoutWrappedReceiver: " + msg);
        throw new IllegalStateException(msg);
      }
    } finally { 
      // Under the lock, so the code runner cannot interrupt this thread once it has left.
      runner.m_callerLeft = true;
      m_lock.unlock();
    }
    return code;
  }
  
  public class WaitingThread  extends Thread {
    public void run(CodeVerifierRunner runner) throws InterruptedException {
      LOGGER.trace("Waiting thread run called in thread: " + Thread.currentThread().getName() );
      runner.interrupt();
    }
  }

  private class CodeVerifierRunner extends Thread {
    private VerificationCodeReceiver m_receiver;
    private String m_code;
    private String m_error;
    private Thread m_callerThread;
    private boolean m_callerLeft;
    
    public CodeVerifierRunner(VerificationCodeReceiver receiver, Thread callerThread) {
      m_receiver = receiver;
      m_callerThread = callerThread;
    }
    
    public String getCode() { return m_code; }
    
    @Override
    public void run() {
      try { 
        LOGGER.trace("Code waiting thread started in thread: " + Thread.currentThread().getName() );
        m_code = m_receiver.waitForCode();
        interruptWaitingCaller();
      } catch (IOException e) {
        // Wakes the caller with no code, so it fails at once with the receiver's error.
        m_error = e.getMessage();
        interruptWaitingCaller();
      }
    }

    /**
     * A caller that already timed out or was cancelled has gone on to other work, and is left
     * alone.
     */
    private void interruptWaitingCaller() {
      m_lock.lock();
      try {
        if (!m_callerLeft) {
          m_callerThread.interrupt();
        }
      } finally {
        m_lock.unlock();
      }
    }
  }

  public void cancel() {
    m_lock.lock();
    m_gotLoginCancelSignal.signalAll();
    // Setting the flag after signalAll is still seen in time, because the waiter cannot leave
    // await until this lock is released.
    m_operationCancelled = true;
    m_lock.unlock();
  }
}
