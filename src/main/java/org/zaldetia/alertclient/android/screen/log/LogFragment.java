package org.zaldetia.alertclient.android.screen.log;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.zaldetia.alertclient.R;

/**
 * Shows the log text of LogScreen; updates may come from any thread when fGuiThread is true.
 */
public class LogFragment extends Fragment
{
    public LogFragment()
    {
        super();
        System.out.println( "LogFragment new instance" );
    }

    Resources resources;

    TextView m_textLogValue;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources = getResources();
    }

    /**
     * Does the view creation process has finished
     */
    boolean viewCreated;

    public boolean isViewCreated()
    {
        return viewCreated;
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.log_screen, container, false);

        initFields( view );

        // Set before notifyAll so a thread waiting in LogScreen.setFragment sees the flag when it
        // wakes and leaves its wait loop.
        viewCreated=true;
        // Waiters lock this fragment, so notifyAll must hold the same monitor or it throws
        // IllegalMonitorStateException.
        synchronized( this )
        {
            notifyAll();
        }

        return view;
    }


    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }



    /**
     * Prepend a line to the log view
     *
     * @param sField text to add
     * @param fGuiThread whether the update has to be posted to the GUI thread
     */
    public void addLog(String sField, boolean fGuiThread)
    {
        updateFieldValue(m_textLogValue, sField, true, fGuiThread);
    }


    /**
     * Replace the content of the log view
     *
     * @param sField new text
     * @param fGuiThread whether the update has to be posted to the GUI thread
     */
    public void setLog(String sField, boolean fGuiThread)
    {
        updateFieldValue(m_textLogValue, sField, false, fGuiThread);
    }




    private void initFields( View view )
    {
        m_textLogValue = (TextView) view.findViewById( R.id.viewLogValue );
    }


    private void updateFieldValueInGuiThread(final TextView p_field, final String p_sValue, final boolean append)
    {
        // Once detached from its activity the update is silently dropped.
        if( getActivity()!=null )
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    // Runs again with fGuiThread false so the text is changed directly on the UI
                    // thread.
                    updateFieldValue(p_field, p_sValue, append, false);
                }
            });
        }
    }


    private void updateFieldValue(TextView p_field, String p_sValue, boolean append, boolean fGuiThread)
    {
        // Nothing is done before onCreateView has found the text view; such updates are dropped,
        // not queued.
        if( m_textLogValue==null )
            return;

        if( fGuiThread )
            updateFieldValueInGuiThread(p_field, p_sValue, append);
        else
        if( append==true )
        {
            // Newest line goes on top; an older text beyond MAX_SIZE is cut from the end, so the
            // oldest lines are lost first.
            p_field.setText(p_sValue + "\n" + p_field.getText());

            if(p_field.getText().length() > LogScreen.MAX_SIZE){
                p_field.setText(p_field.getText().subSequence(0, LogScreen.MAX_SIZE));
            }
        }
        else
        {
            p_field.setText(p_sValue);
        }
    }

}
