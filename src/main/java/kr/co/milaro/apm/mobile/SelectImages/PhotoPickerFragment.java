package kr.co.milaro.apm.mobile.SelectImages;

/**
 * The grid of PhotoPickerActivity; each change of the picks refreshes its strip and zoom view.
 */
public class PhotoPickerFragment extends PhotoMultiFragment {
    @Override
    void onSelectionChanged() {
        ((PhotoPickerActivity) getActivity()).adapterNotifyDataSetChanged();
    }
}
