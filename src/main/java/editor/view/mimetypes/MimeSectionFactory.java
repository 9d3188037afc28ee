/*
 * Picks the MimeSection subclass for a MimeModel by testing its runtime type against each known
 * model class in turn. It returns the first match, constructed with the given context and model. A
 * model of any other type yields null, so the caller receives no section for it.
 */
package editor.view.mimetypes;

import android.content.Context;

import editor.model.mimetypes.EmailModel;
import editor.model.mimetypes.MimeModel;
import editor.model.mimetypes.NicknameModel;
import editor.model.mimetypes.NoteModel;
import editor.model.mimetypes.OrganizationModel;
import editor.model.mimetypes.PhoneModel;
import editor.model.mimetypes.StructuredNameModel;
import editor.model.mimetypes.StructuredPostalModel;
import editor.model.mimetypes.WebsiteModel;

public class MimeSectionFactory
{

	/**
	 * Because instanceof also matches subclasses, a model that extends one of these classes gets
	 * the section of the first check it passes.
	 */
	public static MimeSection createSectionFromMimeModel(Context context, MimeModel model)
	{
		if (model instanceof StructuredNameModel)
		{
			return new StructuredNameSection(context, model);
		}

		else if (model instanceof PhoneModel)
		{
			return new PhoneSection(context, model);
		}

		else if (model instanceof EmailModel)
		{
			return new EmailSection(context, model);
		}

		else if (model instanceof StructuredPostalModel)
		{
			return new StructuredPostalSection(context, model);
		}

		else if (model instanceof OrganizationModel)
		{
			return new OrganizationSection(context, model);
		}

		else if (model instanceof WebsiteModel)
		{
			return new WebsiteSection(context, model);
		}
		
		
		else if (model instanceof NoteModel)
		{
			return new NoteSection(context, model);
		}

		else if (model instanceof NicknameModel)
        {
            return new NicknameSection(context, model);
        }

		
		else return null;
	}

}
